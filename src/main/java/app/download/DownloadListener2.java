package app.download;

import android.net.Uri;

/**
 * Each enqueued id gets at most one onComplete or onFailed call.
 */
public interface DownloadListener2 {
    /** 下载已入队 */
    void onEnqueued();

    /**
     * 下载任务结束并已成功写入设备存储。
     *
     * @param id 下载任务 ID
     * @param uri 下载文件的 URI，可能是 content:// 或 file://
     */
    void onComplete(long id, Uri uri, String path, String mimeType);

    /** 入队失败或下载任务失败，此时没有文件 URI */
    void onFailed();
}
