/*
 * Robolectric tests that drive downloads from an H5 page through to the files left on disk. setUp
 * launches the hall, sends an h5 command, builds the H5BrowserActivity that the home activity
 * started, and keeps its WebView shadow, its "abc" script interface and its DownloadManager
 * shadow. Each test starts a download through the page's download listener, that interface or a
 * downloader used directly. finish() then acts as the download manager: it writes the content to
 * the request's destination, sets the status and served type, and runs the main looper. Assertions
 * check toasts, files in public directories, and the manager's remaining requests.
 */
package app.download;

import static android.app.DownloadManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.gpvj5s.kkcea.R;
import com.util.EngineBridge;
import com.weldario.play.HomeActivity;
import com.weldario.play.h5.H5BrowserActivity;
import com.weldario.play.h5.JavaScriptUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.movies.MoviesDownloader;
import app.movies.PicturesDownloader;
import testing.Hall;

/**
 * Registering ServedType here makes every DownloadManager in these tests answer queries through
 * that shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadsTest.ServedType.class)
public class DownloadsTest {

    /**
     * Robolectric's download cursor has no COLUMN_MEDIA_TYPE, which DownloadHelper hands on as the
     * MIME type (null: no image or video is ever saved); this serves it, as the server would.
     */
    @Implements(DownloadManager.class)
    public static class ServedType extends ShadowDownloadManager {
        /**
         * finish sets this just before advancing the looper, so the next query reports it for the
         * finished download.
         */
        static String type;

        @Implementation
        protected Cursor query(Query query) {
            // Wraps the shadow's cursor so that only the media type column is faked; every other
            // column reads from the real cursor.
            return new CursorWrapper(super.query(query)) {
                public int getColumnIndex(String column) {
                    // A lookup of the media type column resolves to index 99, which getString
                    // below recognizes.
                    return COLUMN_MEDIA_TYPE.equals(column) ? 99 : super.getColumnIndex(column);
                }

                public String getString(int column) {
                    // Index 99 returns the served type; for a failed download finish passes null,
                    // so the column reads as null.
                    return column == 99 ? type : super.getString(column);
                }
            };
        }
    }

    /**
     * Twelve bytes with "ftyp" at offset 4, enough for the first check in
     * VideoFiles.isPlayableVideo, which needs at least 8 bytes.
     */
    private static final byte[] MP4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'};

    private ActivityController<HomeActivity> home;
    private ActivityController<H5BrowserActivity> page;
    private ShadowWebView web;
    /**
     * The object the page registers under the script name "abc"; tests call it the way page script
     * would.
     */
    private JavaScriptUtil abc;
    private ShadowDownloadManager dm;

    @Before
    public void setUp() {
        home = Hall.launch();
        EngineBridge.sendCommand("gamecity://h5?url=http://game.test/play");
        // The h5 command makes the home activity start H5BrowserActivity; the intent it started is
        // taken from the shadow and used to build and set up the page.
        page = Robolectric.buildActivity(H5BrowserActivity.class,
                shadowOf(home.get()).getNextStartedActivity()).setup();
        web = shadowOf((WebView) page.get().findViewById(R.id.web_view));
        abc = (JavaScriptUtil) web.getJavascriptInterface("abc");
        // The tests number requests from 0 in start order, so the first download in a test is
        // request 0 and the second is request 1.
        dm = shadowOf(page.get().getSystemService(DownloadManager.class));
    }

    @After
    public void tearDown() {
        // The page is closed before the home activity, the reverse of the order they were opened.
        Hall.close(page);
        Hall.close(home);
    }

    /** The download manager ends request id with this status, served type and file content. */
    private File finish(long id, int status, String type, byte[] bytes) throws Exception {
        // The request's destination is where the code under test asked the manager to put the
        // file; finish writes the content there itself.
        ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(id));
        File file = new File(request.getDestination().getPath());
        // The parent directories are created so that the write below can succeed.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        request.setStatus(status);
        // The type is set before the looper runs, so a query made while idling sees it.
        ServedType.type = type;
        // Advancing the clock one second runs queued and delayed main-thread work that reacts to
        // the new status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return file;
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static File publicFile(String dir, String name) {
        return new File(Environment.getExternalStoragePublicDirectory(dir), name);
    }

    @Test
    public void pageFileDownloadGoesToDownloadsAndReportsResult() throws Exception {
        web.getDownloadListener().onDownloadStart("https://files.test/get/report.pdf", "ua", null,
                "application/pdf", 3);
        assertEquals("正在下载...", toast());
        File file = finish(0, STATUS_SUCCESSFUL, "application/pdf", new byte[] {1, 2, 3});
        assertEquals(publicFile(Environment.DIRECTORY_DOWNLOADS, "report.pdf"), file);
        assertEquals("下载完成", toast());

        abc.download("https://files.test/get/b.pdf");
        finish(1, STATUS_FAILED, null, new byte[0]);
        assertEquals("下载失败，请稍后重试", toast());
    }

    @Test
    public void helperReportsEnqueuedThenResultAndRejectsBadUrlsAtOnce() throws Exception {
        List<String> events = new ArrayList<>();
        DownloadListener2 listener = new DownloadListener2() {
            public void onEnqueued() {
                events.add("enqueued");
            }

            public void onComplete(long id, Uri uri, String path, String mimeType) {
                events.add(id + " " + path + " " + mimeType);
            }

            public void onFailed() {
                events.add("failed");
            }
        };
        DownloadHelper helper = new DownloadHelper(page.get());
        for (String url : new String[] {"", "ftp://files.test/f", "files.test/f"}) {
            helper.download(DownloadRequest.builder(url).build(), listener);
        }
        assertEquals(List.of("failed", "failed", "failed"), events);
        assertEquals(0, dm.getRequestCount());
        events.clear();

        helper.download(DownloadRequest.builder("https://files.test/dl?id=7#top")
                .setContentDisposition("attachment; filename=\"q 1.txt\"").build(), listener);
        ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(0));
        assertEquals("https://files.test/dl?id=7", request.getUri().toString());
        request.setStatus(STATUS_RUNNING);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("enqueued"), events);
        File file = finish(0, STATUS_SUCCESSFUL, "text/plain", new byte[] {1});
        assertEquals(publicFile(Environment.DIRECTORY_DOWNLOADS, "q 1.txt"), file);
        assertEquals(List.of("enqueued", "0 " + file.getPath() + " text/plain"), events);

        helper.download(DownloadRequest.builder("https://files.test/x.txt").build(), listener);
        page.get().getSystemService(DownloadManager.class).remove(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("failed", events.get(3));
    }

    @Test
    public void fileNameRules() {
        String url = "https://files.test/dir/song.mp3?x=1";
        assertEquals("naïve.txt", DownloadHelper.fileNameFor(
                "attachment; filename=\"plain.txt\"; filename*=UTF-8''na%C3%AFve.txt", url, null));
        assertEquals("a b.pdf", DownloadHelper.fileNameFor("attachment; filename=\"a b.pdf\"", url, null));
        assertEquals("c.zip", DownloadHelper.fileNameFor("attachment; filename=c.zip; size=3", url, null));
        assertEquals("x_y_z_.txt", DownloadHelper.fileNameFor("inline; filename=\"x/y\\z?.txt\"", url, null));
        assertEquals("download.env", DownloadHelper.fileNameFor("attachment; filename=.env", url, null));
        assertEquals("song.mp3", DownloadHelper.fileNameFor(null, url, null));
        assertEquals("get.pdf", DownloadHelper.fileNameFor(null, "https://files.test/get", "application/pdf"));
    }

    @Test
    public void pageImageIsSavedIntoPictures() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4×4 PNG, so the saved image is one the image checks accept.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        abc.download("https://img.test/a/cat.png");
        assertEquals("正在保存图片...", toast());
        File temp = finish(0, STATUS_SUCCESSFUL, "image/png", png.toByteArray());
        // The success toast is awaited rather than asserted at once, because it is not yet shown
        // when finish returns.
        Hall.await(() -> "图片保存成功".equals(toast()));
        File saved = publicFile(Environment.DIRECTORY_PICTURES, "cat.png");
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(saved.toPath()));
        // After saving, the temporary download file is gone and the manager's record is removed,
        // leaving zero requests.
        assertFalse(temp.exists());
        assertEquals(0, dm.getRequestCount());
    }

    @Test
    public void picturesRefuseNonImagesUndecodableAndProtectedUrls() throws Exception {
        abc.download("https://img.test/a.png");
        File temp = finish(0, STATUS_SUCCESSFUL, "text/html", "<html>".getBytes());
        assertEquals("该内容不是有效的图片，无法保存", toast());
        assertFalse(temp.exists());
        abc.download("https://img.test/b.png");
        temp = finish(1, STATUS_SUCCESSFUL, "image/png", "not a png".getBytes());
        Hall.await(() -> "图片格式不支持，无法保存到相册".equals(toast()));
        assertFalse(temp.exists());
        for (String url : new String[] {"blob:https://img.test/1", "data:image/png;base64,AA=="}) {
            ShadowToast.reset();
            new PicturesDownloader(page.get()).saveImage(DownloadRequest.builder(url).build());
            assertEquals("此图片受到保护，无法直接保存", toast());
        }
        assertEquals(0, dm.getRequestCount());
    }

    @Test
    public void pageVideoIsSavedIntoMovies() throws Exception {
        abc.download("https://media.test/v/clip.mp4");
        assertEquals("正在保存视频...", toast());
        File temp = finish(0, STATUS_SUCCESSFUL, "video/mp4", MP4);
        Hall.await(() -> "视频保存成功".equals(toast()));
        File saved = publicFile(Environment.DIRECTORY_MOVIES, "clip.mp4");
        assertArrayEquals(MP4, Files.readAllBytes(saved.toPath()));
        assertFalse(temp.exists());
        assertEquals(0, dm.getRequestCount());
    }

    @Test
    public void moviesRefuseNonVideosUnplayableAndProtectedUrls() throws Exception {
        abc.download("https://media.test/a.mp4");
        File temp = finish(0, STATUS_SUCCESSFUL, "text/html", MP4);
        assertEquals("该内容不是有效的视频，无法保存", toast());
        assertFalse(temp.exists());
        abc.download("https://media.test/b.mp4");
        temp = finish(1, STATUS_SUCCESSFUL, "video/mp4", "not a video".getBytes());
        Hall.await(() -> "视频格式不支持，无法保存到相册".equals(toast()));
        assertFalse(temp.exists());
        for (String url : new String[] {"blob:https://media.test/1", "data:video/mp4;base64,AA=="}) {
            ShadowToast.reset();
            new MoviesDownloader(page.get()).downloadVideo(DownloadRequest.builder(url).build());
            assertEquals("此视频受到保护，无法直接保存", toast());
        }
        assertEquals(0, dm.getRequestCount());
    }
}
