/*
 * Handles an H5 page's links and downloads. handleUrl loads http and https links in the WebView
 * and passes other schemes to openUrl, which starts an external ACTION_VIEW activity. download
 * guesses a MIME type from the URL's extension and routes the request. Images go to
 * PicturesDownloader, videos to MoviesDownloader, and everything else to DownloadHelper, with a
 * toast at each stage. The three downloaders are created with the helper, and release() tears all
 * three down when the page is done with them.
 */
package web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Toast;

import com.util.UiUtil;

import java.net.URLConnection;
import java.util.Locale;

import app.download.DownloadHelper;
import app.download.DownloadListener2;
import app.download.DownloadRequest;
import app.movies.MoviesDownloader;
import app.movies.PicturesDownloader;
import media.MimeTypes;

/** H5 页面的链接打开与下载 */
public class WebHelper {

    private static final String TAG = "WebHelper";

    private final Activity activity;
    private final WebView webView;
    private final PicturesDownloader picturesDownloader;
    private final MoviesDownloader moviesDownloader;
    private final DownloadHelper downloadHelper;

    public WebHelper(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        this.picturesDownloader = new PicturesDownloader(activity);
        this.moviesDownloader = new MoviesDownloader(activity);
        this.downloadHelper = new DownloadHelper(activity);
    }

    /** 用外部应用打开 url */
    public void openUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The flag lets the activity start even from a context outside a task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            // A scheme with no handling app fails inside startActivity; the error is only logged,
            // so callers see no exception.
            Log.e(TAG, "openUrl failed: " + url, e);
        }
    }

    /** http/https 在当前 WebView 中打开，其它协议交给外部应用 */
    public void handleUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // DownloadHelper.isHttpUrl decides which links stay inside the page.
        if (DownloadHelper.isHttpUrl(url)) {
            webView.loadUrl(url);
        } else {
            openUrl(url);
        }
    }

    /** 图片存相册，视频存影片目录，其它文件下载到 Downloads */
    public void download(String url) {
        // A null type, when no extension is found, matches neither image nor video, so the request
        // falls through to the general download.
        String mimeType = mimeTypeOf(url);
        DownloadRequest request = DownloadRequest.builder(url).setMimeType(mimeType).build();
        if (MimeTypes.isImageMimeType(mimeType)) {
            picturesDownloader.saveImage(request);
        } else if (MimeTypes.isVideo(mimeType)) {
            moviesDownloader.downloadVideo(request);
        } else {
            // The toasts follow the stages: shown when the request is queued, then either on
            // completion or on failure.
            downloadHelper.download(request, new DownloadListener2() {
                @Override
                public void onEnqueued() {
                    UiUtil.showToast("正在下载...", Toast.LENGTH_SHORT);
                }

                @Override
                public void onComplete(long id, Uri uri, String path, String mimeType) {
                    UiUtil.showToast("下载完成", Toast.LENGTH_SHORT);
                }

                @Override
                public void onFailed() {
                    UiUtil.showToast("下载失败，请稍后重试", Toast.LENGTH_SHORT);
                }
            });
        }
    }

    public void release() {
        picturesDownloader.destroy();
        moviesDownloader.release();
        downloadHelper.reset();
    }

    /** 按 url 的扩展名推断 MIME 类型，推断不出时为 null */
    private static String mimeTypeOf(String url) {
        // The extension is lowercased, so ".PNG" and ".png" resolve to the same type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase(Locale.ROOT);
        if (TextUtils.isEmpty(extension)) {
            return null;
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // Android's table comes first; the fallback builds a name like "file.webp" so
        // URLConnection's name-based guess sees the extension.
        return mimeType != null ? mimeType : URLConnection.guessContentTypeFromName("file." + extension);
    }
}
