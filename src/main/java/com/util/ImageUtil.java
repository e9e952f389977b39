/*
 * Image helpers for a picked image: resolving its Uri to a file path, and encoding a Bitmap as
 * JPEG bytes.
 */
package com.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;

public abstract class ImageUtil {

    /** file:// 取路径，content:// 从媒体库查询文件路径；取不到时返回 null */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        // Any scheme other than file goes to the content resolver for the media DATA column. A
        // provider without that column gives an index below zero, and the method then returns
        // null.
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            return index >= 0 && cursor.moveToFirst() ? cursor.getString(index) : null;
        } finally {
            // The cursor is closed on every path, including when reading from it throws.
            cursor.close();
        }
    }

    /** 按给定质量压缩为 JPEG 字节 */
    public static byte[] toBytes(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The quality is passed straight to Bitmap.compress, which takes 0 to 100, and the whole
        // encoded image is kept in memory.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }
}
