/*
 * Encodes content with zxing's QRCodeWriter using UTF-8 and a one-module margin. It copies the
 * resulting bit matrix into black and white ARGB pixels and returns a bitmap that is exactly size
 * by size. Content that cannot be encoded is logged and gives null rather than an exception.
 */
package qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * 二维码图片生成（zxing core）.
 */
public final class QrCodeGenerator {

    private QrCodeGenerator() {
    }

    /**
     * 生成 size x size 的黑白二维码图片，内容无法编码（过长）时返回 null.
     */
    public static Bitmap generate(int size, String content) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // The margin counts in QR modules, so a quiet zone one module wide surrounds the code.
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
        } catch (WriterException e) {
            // Only WriterException is caught, for example when the content is too long; other
            // runtime errors propagate.
            Log.e("QrCodeGenerator", "Cannot encode QR code", e);
            return null;
        }

        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major layout: the module at column x, row y goes to index y*width+x, so for
                // a width of 21, (3, 2) lands at 45.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // The bitmap holds one pixel per matrix cell, at the matrix's own dimensions.
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        // 尺寸小于二维码最小模块数时 zxing 会放大矩阵，缩回要求的尺寸
        return width == size && height == size
                ? bitmap : Bitmap.createScaledBitmap(bitmap, size, size, false);
    }
}
