/*
 * Broadcasts a media-scanner request for one file, so the system gallery indexes it.
 */
package media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/** 通知系统相册刷新 */
public final class GalleryNotifier {

    private GalleryNotifier() {
    }

    public static void notifyMediaScanner(Context context, File file) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }
}
