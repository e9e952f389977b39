/*
 * Builds a poster by downloading the background named in the "bgToUrl" extra and drawing a QR code
 * for the "viewToUrl" extra near its bottom. Download and drawing run on a worker thread, and
 * runOnUiThread hands the result back to show. show displays the poster, saves it to the public
 * DCIM/Camera folder, toasts the outcome and finishes the activity. A failed download or decode
 * skips drawing and leads straight to the failure toast. saveToAlbum is package-visible and also
 * used by ScreenShotActivity.
 */
package com.weldario.play;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import qrcode.QrCodeGenerator;

/**
 * 圣诞红通：下载背景图，在底部居中画上 viewToUrl 的二维码，显示并保存到相册.
 */
public class ChristmasActivity extends Activity {

    private static final String TAG = "ChristmasActivity";

    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(imageView);

        final String bgToUrl = getIntent().getStringExtra("bgToUrl");
        final String viewToUrl = getIntent().getStringExtra("viewToUrl");
        // Network access must stay off the main thread, so the whole download-and-draw pipeline
        // runs on a named background thread.
        new Thread(() -> {
            Bitmap background = download(bgToUrl);
            // BitmapFactory.decodeStream returns null for data it cannot decode, so HTTP, I/O and
            // decode failures all reach this point as a null background.
            final Bitmap poster = background == null ? null : drawQrCode(background, viewToUrl);
            runOnUiThread(() -> show(poster));
        }, "christmas-poster").start();
    }

    private void show(Bitmap poster) {
        boolean saved = false;
        if (poster != null) {
            imageView.setImageBitmap(poster);
            saved = saveToAlbum(this, poster);
        }
        Toast.makeText(this, saved ? "已保存图片至相册" : "保存图片失败，请稍后重试。", Toast.LENGTH_SHORT).show();
        // The activity finishes right after the toast whether or not saving worked, so the poster
        // is on screen only briefly.
        finish();
    }

    private static Bitmap download(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(15 * 1000);
            conn.setRequestMethod("GET");
            // Any status other than 200 counts as a failure, and the response body is not read.
            if (conn.getResponseCode() != 200) {
                Log.w(TAG, "Background download failed: HTTP " + conn.getResponseCode());
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            Log.e(TAG, "Background download failed: " + url, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 二维码宽为背景宽的四分之一，水平居中，离底部留出二维码一半的高度.
     */
    private static Bitmap drawQrCode(Bitmap background, String content) {
        // The copy is a mutable ARGB_8888 bitmap because a Canvas can only draw into a mutable
        // bitmap, and a decoded bitmap may be immutable.
        Bitmap poster = background.copy(Bitmap.Config.ARGB_8888, true);
        int size = poster.getWidth() / 4;
        Bitmap qr = QrCodeGenerator.generate(size, content);
        if (qr != null) {
            // Example: an 800x1200 background gives size 200, x = (800 - 200) / 2 = 300 and y =
            // 1200 - 300 = 900. The code covers rows 900 to 1100 and leaves 100 px below it.
            new Canvas(poster).drawBitmap(qr, (poster.getWidth() - size) / 2f,
                    poster.getHeight() - size * 3 / 2f, null);
        }
        return poster;
    }

    /**
     * 保存到 DCIM/Camera/&lt;毫秒&gt;.jpg 并通知媒体扫描.
     */
    static boolean saveToAlbum(Context context, Bitmap bitmap) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        // The Camera folder is created before the stream opens, so the FileOutputStream has a
        // parent directory to write into.
        FileUtil.makeDirs(dir);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // Encodes at JPEG quality 60. If compress reports failure, the method returns false
            // and does not send the scan broadcast.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos)) {
                return false;
            }
        } catch (IOException e) {
            Log.e(TAG, "Fail to save image file: " + file.getAbsolutePath(), e);
            return false;
        }
        // Asks the media scanner to index the new file so it shows up in gallery apps.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        return true;
    }
}
