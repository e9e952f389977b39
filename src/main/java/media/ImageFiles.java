/*
 * Decodes only an image's bounds, without loading pixels, and counts the file as an image when
 * both dimensions come out positive.
 */
package media;

import android.graphics.BitmapFactory;

import java.io.File;

/** 按文件内容判断是否为可解码的图片 */
public final class ImageFiles {

    private ImageFiles() {
    }

    public static boolean isDecodableImage(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options.outWidth > 0 && options.outHeight > 0;
    }
}
