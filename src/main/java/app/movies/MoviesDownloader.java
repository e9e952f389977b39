/*
 * Takes a video request from a page, checks its URL, asks for storage permission when needed, and
 * hands the request to the download engine. It then checks the finished file, copies it into the
 * public Movies directory and deletes the engine's copy. Control runs downloadVideo, then the
 * permission callback, scheduleDownload, startDownload on the UI thread, onComplete, and finally
 * saveToGallery on a single background thread. The activity is held weakly, so each step re-reads
 * it and stops quietly once it is gone. release drops any pending request, resets the engine and
 * stops the executor, so later imports are rejected and their downloads removed.
 */
package app.movies;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.download.DownloadDestination;
import app.download.DownloadHelper;
import app.download.DownloadListener2;
import app.download.DownloadRequest;
import media.GalleryNotifier;
import media.MediaFiles;
import media.MimeTypes;
import media.VideoFiles;

import com.util.UiUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import permission.PermissionCallback;
import permission.PermissionManager;

public class MoviesDownloader {

    private static final String TAG = "MoviesDownloader";

    /**
     * Lets the activity be collected while a download or save is still running; each use calls
     * get() and returns early on null.
     */
    private final WeakReference<Activity> activityRef;
    private final DownloadHelper engine;
    /**
     * One worker thread runs gallery imports one at a time, in the order downloads complete. After
     * shutdownNow, execute throws RejectedExecutionException, which saveToGallery catches.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // Request held while the storage permission dialog is showing.
    private DownloadRequest pendingRequest;

    public MoviesDownloader(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
        this.engine = new DownloadHelper(activity);
    }

    /**
     * The executor cannot be restarted after this, so any download that completes later is deleted
     * rather than saved.
     */
    public void release() {
        pendingRequest = null;
        engine.reset();
        executor.shutdownNow();
    }

    /**
     * Builds a fresh request that keeps only the fragment-stripped URL, cookie, user agent,
     * content disposition and MIME type, and always targets the temporary movies destination.
     */
    public void downloadVideo(DownloadRequest request) {
        Activity activity = activityRef.get();
        if (activity == null) return;

        String url = request.url;
        if (TextUtils.isEmpty(url)) {
            showToast(activity, "视频数据异常，无法保存");
            return;
        }
        // In-page blob/data URLs cannot be fetched by the download engine.
        if (url.startsWith("blob:") || url.startsWith("data:")) {
            Log.w(TAG, "unsupported scheme: " + url);
            showToast(activity, "此视频受到保护，无法直接保存");
            return;
        }

        // The HTTP check runs on the stripped string, the same one the engine will fetch.
        String httpUrl = DownloadHelper.stripFragment(url);
        if (!DownloadHelper.isHttpUrl(httpUrl)) {
            Log.w(TAG, "unsupported url: " + url);
            showToast(activity, "此视频受到保护，无法直接保存");
            return;
        }

        DownloadRequest downloadRequest = DownloadRequest.builder(httpUrl)
                .setCookie(request.cookie)
                .setUserAgent(request.userAgent)
                .setContentDisposition(request.contentDisposition)
                .setMimeType(request.mimeType)
                .setDestination(DownloadDestination.TEMP_MOVIES)
                .build();

        // Only one request is held while the dialog shows. A second call replaces the first,
        // because onGranted reads the field rather than capturing this request, and release clears
        // it so a late grant starts nothing.
        if (PermissionManager.needsRuntimePermission(activity)) {
            pendingRequest = downloadRequest;
            PermissionManager.requestWithSettingsFallback(activity,
                    PermissionManager.storagePermissions,
                    "保存视频需要存储权限，请在「设置」中为本 App 开启存储权限。",
                    new PermissionCallback() {

                        @Override
                        public void onGranted(String[] grantedPermissions) {
                            // Reading and clearing the field before scheduling means a repeated
                            // grant callback cannot start the same download twice.
                            DownloadRequest pending = pendingRequest;
                            pendingRequest = null;
                            if (pending != null) scheduleDownload(pending);
                        }

                        @Override
                        public void onDenied(String[] deniedPermissions) {
                            pendingRequest = null;
                        }
                    });
            return;
        }
        scheduleDownload(downloadRequest);
    }

    /**
     * Posts to the UI thread so engine.download always runs there, whichever thread the caller or
     * permission callback used.
     */
    private void scheduleDownload(DownloadRequest request) {
        Activity activity = activityRef.get();
        if (activity == null) return;
        UiUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startDownload(request);
            }
        });
    }

    private void startDownload(DownloadRequest request) {
        Activity activity = activityRef.get();
        if (activity == null) return;

        final String url = request.url;
        engine.download(request, new DownloadListener2() {
            @Override
            public void onEnqueued() {
                Activity activity = activityRef.get();
                if (activity != null) showToast(activity, "正在保存视频...");
            }

            @Override
            public void onComplete(long id, Uri uri,
                                   String fileName, String mime) {
                Activity activity = activityRef.get();
                if (activity == null) return;

                // The reported MIME type is checked first; any non-video response, such as a
                // text/html error page, is deleted before any file work happens.
                if (!MimeTypes.isVideo(mime)) {
                    Log.w(TAG, "downloaded file is not video: mime=" + mime + ", url=" + url);
                    MediaFiles.deleteDownload(activity, uri, fileName, id);
                    showToast(activity, "该内容不是有效的视频，无法保存");
                    return;
                }

                // A null file means the engine's uri and name could not be resolved locally; the
                // download is removed so nothing stays in the temporary location.
                File srcFile = MediaFiles.getDownloadedFile(uri, fileName);
                if (srcFile == null) {
                    MediaFiles.deleteDownload(activity, uri, fileName, id);
                    showToast(activity, "保存失败，请稍后重试");
                    return;
                }
                saveToGallery(activity, id, uri, fileName, mime, url, srcFile);
            }

            @Override
            public void onFailed() {
                Activity activity = activityRef.get();
                if (activity != null) showToast(activity, "保存失败，请稍后重试");
            }
        });
    }

    private void saveToGallery(final Activity activity, final long downloadId,
                               Uri dlUri, String dlName,
                               String mime, final String url,
                               File localFile) {
        // The background task uses the application context for deleting and copying, so those
        // steps do not depend on the activity; the activity is re-read only for toasts and the
        // media scanner.
        final Context appCtx = activity.getApplicationContext();
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Reads the file contents, so it runs on the executor rather than the UI
                    // thread; files that fail are deleted.
                    if (!VideoFiles.isPlayableVideo(localFile)) {
                        Log.w(TAG, "downloaded file is not playable video: mime=" + mime
                                + ", path=" + localFile.getAbsolutePath() + ", url=" + url);
                        MediaFiles.deleteDownload(appCtx, dlUri, dlName, downloadId);
                        Activity activity = activityRef.get();
                        if (activity != null) {
                            showToast(activity, "视频格式不支持，无法保存到相册");
                        }
                        return;
                    }
                    String fileName = fileNameFor(dlUri, url, mime);
                    // The engine's copy is deleted whether or not this copy succeeded, so the
                    // temporary file never outlives the import.
                    File saved = MediaFiles.copyToPublicDirectory(
                            appCtx, dlUri, dlName, "Movies", fileName);
                    MediaFiles.deleteDownload(appCtx, dlUri, dlName, downloadId);

                    Activity activity = activityRef.get();
                    if (activity == null) return;
                    if (saved == null) {
                        showToast(activity, "保存失败，请稍后重试");
                        return;
                    }
                    GalleryNotifier.notifyMediaScanner(activity, saved);
                    showToast(activity, "视频保存成功");
                    Log.d(TAG, "video saved to gallery: " + saved.getAbsolutePath()
                            + ", url=" + url);
                }
            });
        } catch (RejectedExecutionException e) {
            // Reached after release has shut the executor down; the download is removed and no
            // toast is shown.
            Log.w(TAG, "import executor rejected, url=" + url, e);
            MediaFiles.deleteDownload(appCtx, dlUri, dlName, downloadId);
        }
    }

    /**
     * Prefers the download URI's last path segment, falling back to a name derived from the URL
     * and MIME type when that segment is null or empty.
     */
    private static String fileNameFor(Uri dlUri, String url, String mime) {
        String name = dlUri.getLastPathSegment();
        return TextUtils.isEmpty(name) ? DownloadHelper.fileNameFor(null, url, mime) : name;
    }

    /**
     * Posts to the UI thread because callers include the background executor; the runnable holds
     * the activity strongly until it runs.
     */
    private static void showToast(final Activity activity, final String message) {
        UiUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
