/*
 * Describes where a download is saved and how visible it is; DownloadHelper reads all four values
 * when it builds each system download request.
 */
package app.download;

import android.os.Environment;

/**
 * 下载文件存放位置。
 */
public enum DownloadDestination {

    /**
     * 系统公共 Downloads 目录。
     */
    DOWNLOADS(Environment.DIRECTORY_DOWNLOADS, null, true, true),

    /**
     * 临时图片，保存到应用缓存目录。
     */
    TEMP_PICTURES("", Environment.DIRECTORY_PICTURES, false, false),

    /**
     * 临时影片，保存到应用缓存目录。
     */
    TEMP_MOVIES("", Environment.DIRECTORY_MOVIES, false, false);

    /**
     * Public directory type, used only for non-temporary entries; temporary entries are written to
     * the app cache, so their value is empty.
     */
    public final String directory;
    public final String subDirectory;
    /** 是否在系统下载应用中可见。 */
    public final boolean visibleInDownloadsUi;
    /** 是否显示下载通知 */
    public final boolean showNotification;

    DownloadDestination(String directory,
                         String subDirectory,
                         boolean visibleInDownloadsUi,
                         boolean showNotification) {
        this.directory = directory;
        this.subDirectory = subDirectory;
        this.visibleInDownloadsUi = visibleInDownloadsUi;
        this.showNotification = showNotification;
    }

    /**
     * Temporary entries are always hidden from the Downloads UI, whatever their
     * visibleInDownloadsUi value says.
     */
    public boolean isTemporary() {
        return this == TEMP_PICTURES || this == TEMP_MOVIES;
    }
}
