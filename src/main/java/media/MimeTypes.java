/*
 * Prefix tests on MIME strings after trimming and lowercasing, so " Image/PNG" counts as an image
 * and null counts as neither.
 */
package media;

import java.util.Locale;

/** MIME 类型判断 */
public final class MimeTypes {

    private MimeTypes() {
    }

    public static boolean isImageMimeType(String mimeType) {
        return hasPrefix(mimeType, "image/");
    }

    public static boolean isVideo(String mimeType) {
        return hasPrefix(mimeType, "video/");
    }

    private static boolean hasPrefix(String mimeType, String prefix) {
        return mimeType != null && mimeType.trim().toLowerCase(Locale.ROOT).startsWith(prefix);
    }
}
