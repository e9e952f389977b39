/*
 * Saves a web image into the public Pictures directory. saveImage checks the URL and rebuilds the
 * request with a temporary destination, asks for storage permission if needed, and then
 * downloadImage hands it to DownloadHelper on the UI thread. On completion the MIME type is
 * checked, and saveToGallery checks that the file decodes, copies it and deletes the temporary
 * download on one background thread. The Activity is held weakly and looked up again at each
 * stage, so work stops quietly once it is gone. After destroy, gallery imports are rejected and
 * their temporary downloads deleted.
 */
package app.movies;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import media.GalleryNotifier;

import media.ImageFiles;
import media.MediaFiles;
import media.MimeTypes;

import com.util.UiUtil;

import permission.PermissionCallback;
import permission.PermissionManager;

import app.download.DownloadDestination;
import app.download.DownloadHelper;
import app.download.DownloadListener2;
import app.download.DownloadRequest;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class PicturesDownloader {

    /**
     * A single thread, so gallery imports run one at a time in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Weak, so pending downloads and background work do not keep a finished Activity alive.
     */
    private final WeakReference<Activity> activityRef;

    private final DownloadHelper downloader;

    /**
     * There is only one slot, so a second saveImage while permission is pending replaces the
     * earlier request.
     */
    private DownloadRequest pendingTask;

    public PicturesDownloader(Activity activity) {
        activityRef = new WeakReference<>(activity);

        downloader = new DownloadHelper(activity);
    }

    /**
     * Clearing pendingTask makes a late onGranted start nothing. shutdownNow interrupts a running
     * import and rejects later ones, which saveToGallery catches.
     */
    public void destroy() {
        pendingTask = null;
        downloader.reset();
        executor.shutdownNow();
    }

    public void saveImage(DownloadRequest task) {
        final Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        String url = task.url;
        if (TextUtils.isEmpty(url)) {
            showToast(activity, "图片数据异常，无法保存");
            return;
        }

        // blob: and data: URLs are refused before any network request is made.
        if (url.startsWith("blob:") || url.startsWith("data:")) {
            Log.w("PicturesDownloader", "unsupported scheme: " + url);
            showToast(activity, "此图片受到保护，无法直接保存");
            return;
        }

        // The fragment is stripped before the http check, but the warning logs the caller's
        // original URL.
        url = DownloadHelper.stripFragment(url);
        if (!DownloadHelper.isHttpUrl(url)) {
            Log.w("PicturesDownloader", "unsupported url: " + task.url);
            showToast(activity, "此图片受到保护，无法直接保存");
            return;
        }

        // The request is rebuilt with the stripped URL and a forced TEMP_PICTURES destination;
        // cookie, user agent, content disposition and MIME type are copied from the caller.
        task = DownloadRequest.builder(url)
                .setCookie(task.cookie)
                .setUserAgent(task.userAgent)
                .setContentDisposition(task.contentDisposition)
                .setMimeType(task.mimeType)
                .setDestination(DownloadDestination.TEMP_PICTURES)
                .build();

        // When no runtime permission is needed, the download starts at once and pendingTask stays
        // untouched.
        if (!PermissionManager.needsRuntimePermission(activity)) {
            startDownload(task);
        } else {
            // Kept until the permission result arrives
            pendingTask = task;
            PermissionManager.requestWithSettingsFallback(
                    activity,
                    PermissionManager.storagePermissions,
                    "保存图片需要存储权限，请在「设置」中为本 App 开启存储权限。",
                    new PermissionCallback() {
                        @Override
                        public void onGranted(String[] permissions) {
                            // The request is read and cleared before starting, so a repeated grant
                            // callback starts the download at most once.
                            DownloadRequest task = pendingTask;
                            pendingTask = null;
                            if (task != null) {
                                startDownload(task);
                            }
                        }

                        @Override
                        public void onDenied(String[] deniedPermissions) {
                            pendingTask = null;
                        }
                    }
            );
        }
    }

    private void startDownload(final DownloadRequest task) {
        final Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        // Posting to the UI thread means DownloadHelper.download is always called there, whichever
        // thread the permission callback arrives on.
        UiUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadImage(task);
            }
        });
    }

    private void downloadImage(final DownloadRequest request) {
        final Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        // Captured so the callbacks can put the download URL in their log messages.
        String url = request.url;
        downloader.download(request, new DownloadListener2() {
            @Override
            public void onEnqueued() {
                Activity activity = activityRef.get();
                if (activity != null) {
                    showToast(activity, "正在保存图片...");
                }
            }

            @Override
            public void onComplete(long id, Uri uri, String displayName, String mimeType) {
                final Activity activity = activityRef.get();
                if (activity == null) {
                    return;
                }

                // The reported MIME type is checked first, and anything that is not an image is
                // deleted without further work.
                if (!MimeTypes.isImageMimeType(mimeType)) {
                    Log.w("PicturesDownloader", "downloaded file is not image: mime=" + mimeType
                            + ", url=" + url);
                    MediaFiles.deleteDownload(activity, uri, displayName, id);
                    showToast(activity, "该内容不是有效的图片，无法保存");
                    return;
                }

                // If no local File is resolved for the download, it cannot be decoded or copied,
                // so it is deleted and the save fails.
                File target = MediaFiles.getDownloadedFile(uri, displayName);
                if (target == null) {
                    MediaFiles.deleteDownload(activity, uri, displayName, id);
                    showToast(activity, "保存失败，请稍后重试");
                    return;
                }

                saveToGallery(activity, id, uri, displayName, mimeType, url, target);
            }

            @Override
            public void onFailed() {
                Activity activity = activityRef.get();
                if (activity != null) {
                    showToast(activity, "保存失败，请稍后重试");
                }
            }
        });
    }

    private void saveToGallery(
            final Activity activity,
            final long id,
            final Uri uri,
            final String displayName,
            final String mimeType,
            final String url,
            final File target) {
        // The background work uses the application context, so it never holds the Activity; the
        // Activity is fetched again only for toasts and the scanner.
        final Context context = activity.getApplicationContext();
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // This is a content check beyond the MIME type: a file that claims to be an
                    // image but does not decode is removed.
                    if (!ImageFiles.isDecodableImage(target)) {
                        Log.w("PicturesDownloader", "downloaded file is not decodable image: mime=" + mimeType
                                + ", path=" + target.getAbsolutePath()
                                + ", url=" + url);
                        MediaFiles.deleteDownload(context, uri, displayName, id);
                        Activity activity = activityRef.get();
                        if (activity != null) {
                            showToast(activity, "图片格式不支持，无法保存到相册");
                        }
                        return;
                    }
                    String name = resolveFileName(uri, url, mimeType);
                    // The copy is named by resolveFileName and placed in the public "Pictures"
                    // directory.
                    File saved = MediaFiles.copyToPublicDirectory(
                            context, uri, displayName, "Pictures", name);
                    // The temporary download is deleted after every copy attempt, whether it
                    // succeeded or not.
                    MediaFiles.deleteDownload(context, uri, displayName, id);

                    Activity activity = activityRef.get();
                    // If the Activity is gone, the copy stays, but no scanner notification or
                    // toast follows.
                    if (activity == null) {
                        return;
                    }
                    if (saved == null) {
                        showToast(activity, "保存失败，请稍后重试");
                        return;
                    }
                    // The media scanner is notified so the new file shows up in gallery apps.
                    GalleryNotifier.notifyMediaScanner(activity, saved);
                    showToast(activity, "图片保存成功");
                    Log.d("PicturesDownloader", "image saved to gallery: "
                            + saved.getAbsolutePath() + ", url=" + url);
                }
            });
        } catch (RejectedExecutionException e) {
            // This is reached after destroy has shut the executor down; the temporary file is
            // deleted and no toast is shown.
            Log.w("PicturesDownloader", "import executor rejected, url=" + url, e);
            MediaFiles.deleteDownload(context, uri, displayName, id);
        }
    }

    /**
     * Prefers the last path segment of the download URI, so a URI ending in /photo.jpg gives
     * photo.jpg. Only when that segment is empty does it ask DownloadHelper to derive a name from
     * the URL and MIME type.
     */
    private static String resolveFileName(
            Uri uri, String url, String mimeType) {
        String lastPath = uri.getLastPathSegment();
        if (!TextUtils.isEmpty(lastPath)) {
            return lastPath;
        }
        return DownloadHelper.fileNameFor(null, url, mimeType);
    }

    /**
     * Posted to the UI thread, so it can be called from the import executor; the Activity is held
     * strongly until the runnable runs.
     */
    private static void showToast(final Activity activity, final String msg) {
        UiUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
