package media;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.util.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** DownloadManager 下载结果的文件操作 */
public final class MediaFiles {

    private static final String TAG = "MediaFiles";

    private MediaFiles() {
    }

    /** 已完成下载的本地文件：优先 localPath，其次 file:// uri 的路径；文件不存在时返回 null */
    public static File getDownloadedFile(Uri uri, String localPath) {
        String path = localPath;
        if (TextUtils.isEmpty(path) && uri != null && "file".equalsIgnoreCase(uri.getScheme())) {
            path = uri.getPath();
        }
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        // A directory or a missing path also gives null.
        return file.isFile() ? file : null;
    }

    /**
     * 把下载好的文件复制到公共目录 publicDir（如 "Pictures"、"Movies"）下的 fileName。
     * 同名文件已存在时在名字前加时间戳。失败返回 null。
     */
    public static File copyToPublicDirectory(Context context, Uri uri, String localPath,
                                             String publicDir, String fileName) {
        File dir = Environment.getExternalStoragePublicDirectory(publicDir);
        File target = new File(dir, fileName);
        // The clash is checked only once: if "a.jpg" exists, the target becomes "<millis>_a.jpg",
        // and that name is not checked again.
        if (target.exists()) {
            target = new File(dir, System.currentTimeMillis() + "_" + fileName);
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            // Without a local file, the uri is opened through the content resolver; a null stream
            // ends the copy with null.
            File source = getDownloadedFile(uri, localPath);
            in = source != null
                    ? new FileInputStream(source)
                    : context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            // The directory is created before the output file, which could not be opened without
            // it.
            dir.mkdirs();
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Closing here lets a failing final write reach the catch and return null, rather than
            // a truncated file.
            out.close();
            return target;
        } catch (Exception e) {
            Log.e(TAG, "copy to " + target.getAbsolutePath() + " failed", e);
            // On any failure, the output is closed and the partial target deleted, so no
            // half-copied file is left behind.
            IoUtils.closeQuietly(out);
            target.delete();
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    /** 从 DownloadManager 移除下载记录并删除本地文件 */
    public static void deleteDownload(Context context, Uri uri, String localPath, long downloadId) {
        // The file is resolved before the record is removed, because removing the record may
        // itself delete the file; the exists check below covers that case.
        File file = getDownloadedFile(uri, localPath);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager != null) {
            manager.remove(downloadId);
        }
        if (file != null && file.exists() && !file.delete()) {
            Log.w(TAG, "delete failed: " + file.getAbsolutePath());
        }
    }
}
