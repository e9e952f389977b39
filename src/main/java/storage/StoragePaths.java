/*
 * Joins subDirectory and fileName with File's path separator; a null subDirectory yields fileName
 * alone.
 */
package storage;

import android.app.Activity;

import java.io.File;

/** 公共目录下的相对路径 */
public final class StoragePaths {

    private StoragePaths() {
    }

    /** fileName 在 subDirectory 下、相对公共目录的路径，例如 "Pictures/a.jpg" */
    public static String relativePath(Activity activity, String subDirectory, String fileName) {
        return new File(subDirectory, fileName).getPath();
    }
}
