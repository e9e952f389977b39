/*
 * Closes a resource and swallows any exception it throws, for cleanup where a failed close must
 * not hide the real result.
 */
package com.util;

import java.io.Closeable;

public abstract class IoUtils {

    /** 关闭流，忽略 null 与异常 */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}
