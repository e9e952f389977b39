/*
 * Turns a byte count into a short readable string in 1024-based B, KB, MB or GB units, with a
 * minus sign for negative input and a chosen number of decimals.
 */
package media;

import java.util.Locale;

/**
 * 文件大小等相关的工具方法.
 */
public abstract class FileSizes {

    public static String formatBytes(long size) {
        return formatBytesPrecise(size, 2);
    }

    public static String formatBytesPrecise(long size, int decimal) {
        decimal = Math.max(decimal, 0);

        double absSize = size < 0 ? -(double) size : size;
        String sign = size < 0 ? "-" : "";

        // Below 1024 the value prints whole with no decimals, e.g. 512 gives "512 B", while 1536
        // at two decimals gives "1.50KB".
        if (absSize < 1024) {
            return sign + ((long) absSize) + " B";
        } else if (absSize < 1024 * 1024) {
            return sign + String.format(Locale.US, "%." + decimal + "f", absSize / 1024d) + "KB";
        } else if (absSize < 1024d * 1024 * 1024) {
            return sign + String.format(Locale.US, "%." + decimal + "f", absSize / (1024d * 1024)) + "MB";
        } else {
            return sign + String.format(Locale.US, "%." + decimal + "f", absSize / (1024d * 1024 * 1024)) + "GB";
        }
    }
}
