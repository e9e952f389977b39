/*
 * Small static helpers for log storage: they pick a log directory, create directories, and read or
 * write whole text files. Each helper catches its own exceptions and prints them. Callers get a
 * fallback value or null instead of an exception.
 */
package com.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public abstract class FileUtils {

  /** 返回外部存储下以包名命名的目录路径，外部存储不可用时返回缓存目录 */
  public static String getLogDir(Context context, String packageName) {
    // The cache directory is the result when external storage is not mounted, or when building or
    // creating the external path throws.
    String dir = context.getCacheDir().getAbsolutePath();
    try {
      if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        dir =
            Environment.getExternalStorageDirectory()
                + File.separator
                + "data"
                + File.separator
                + "data"
                + File.separator
                + packageName
                + File.separator;
        // The returned external path ends with a separator, so a caller can append a file name
        // directly.
        ensureDir(dir);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return dir;
  }

  /** 确保指定目录存在，不存在则创建 */
  public static void ensureDir(String dir) {
    File f = new File(dir);
    if (!f.exists()) f.mkdirs();
  }

  /** 读取文本文件内容 */
  public static String readFile(String path) {
    return readText(path);
  }

  /** 写字符串到文本文件 */
  public static void writeFile(String path, String content) {
    writeText(path, content);
  }

  static void writeText(String path, String content) {
    try (FileOutputStream os = new FileOutputStream(path)) {
      os.write(content.getBytes());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  static String readText(String path) {
    String res = null;
    try (FileInputStream is = new FileInputStream(path)) {
      int len = is.available();
      byte[] buffer = new byte[len];
      is.read(buffer);
      res = new String(buffer, "UTF-8");
    } catch (Exception e) {
      e.printStackTrace();
      // Any open, read or decode failure yields null, not an empty string.
      res = null;
    }
    return res;
  }
}
