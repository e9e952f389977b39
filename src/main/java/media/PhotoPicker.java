/*
 * Lets the user choose one image from a gallery app and hands its bytes to a listener, keeping the
 * limits of the single pick in progress in static fields. pick() stores the listener and the
 * limits, then starts the gallery; the host activity must forward its onActivityResult here so the
 * result can be read. A read that fails without the storage permission is retried once after
 * asking for it. The bytes then pass a format check by leading bytes, an input size check, and
 * either a pass-through or a quality and size reduction. Every outcome ends in one report method
 * that clears the static state, so a second pick started before the first finishes replaces its
 * listener and limits.
 */
package media;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.util.IoUtils;

import permission.PermissionCallback;
import permission.PermissionManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 从相册选择照片.
 */
public abstract class PhotoPicker {

    private static final String TAG = "PhotoPicker";

    /**
     * Marks the gallery request so onActivityResult can tell its own result from others.
     */
    private static final int REQUEST_CODE_GALLERY = 0x8F01;

    /**
     * Callback of the pick in progress; each report method takes it and clears it, so a pick is
     * answered at most once.
     */
    private static PickListener listener;

    //业务层透传的参数.
    private static long originalMaxSize = -1;
    /**
     * -1 means no compression, so deliverImage passes the bytes through instead of shrinking them.
     */
    private static long compressMaxSize = -1;
    /**
     * Null means any format; otherwise canonical names as returned by normalizeFormat.
     */
    private static String[] supportedFormats = null;

    /**
     * Results arrive later through the listener, never as a return value; invalid limits fail at
     * once with code 6 or 8 and no gallery is started.
     */
    public static void pick(
            final Activity activity,
            long originalMaxSize,
            long compressMaxSize,
            String[] supportedFormats,
            PickListener listener) {
        PhotoPicker.listener = listener;
        // The limits are cleared before validation so a rejected call can never reuse the limits
        // of an earlier pick.
        PhotoPicker.originalMaxSize = -1;
        PhotoPicker.compressMaxSize = -1;
        PhotoPicker.supportedFormats = null;

        //检查参数是否合法.
        if (originalMaxSize != -1 && originalMaxSize <= 0) {
            reportFailure(6, "invalid params, original_max_size=" + originalMaxSize);
            return;
        }
        if (compressMaxSize != -1 && compressMaxSize <= 0) {
            reportFailure(8, "invalid params, compress_max_size=" + compressMaxSize);
            return;
        }
        PhotoPicker.originalMaxSize = originalMaxSize;
        PhotoPicker.compressMaxSize = compressMaxSize;
        PhotoPicker.supportedFormats = filterSupportedFormats(supportedFormats);

        launchGallery(activity);
    }

    /**
     * Returns true whenever the request code is ours, even when the outcome is reported later from
     * a permission callback, so the host can stop dispatching; other request codes get false and
     * no callback.
     */
    public static boolean onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_GALLERY) {
            return false;
        }
        // A result that is not OK or carries no URI is reported as a cancel, not a failure.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            reportCancel("read image canceled on the wrong response from gallery: resultCode=" + resultCode
                    + ", data=" + (data == null || data.getData() == null ? "null" : data.getData()));
            return true;
        }

        final Uri uri = data.getData();
        // The first read is tried without asking for any permission; only a null result leads to
        // the permission path below.
        final byte[] bytes = readUriBytes(activity, uri);
        if (bytes != null) {
            deliverImage(bytes, "read image success: uri=" + uri);
            return true;
        }

        // If the permission is already held, asking again cannot help, so the read failure is
        // final with code 3.
        final String[] permissions = galleryPermissions();
        if (PermissionManager.hasPermissions(activity, permissions)) {
            reportFailure(3, "read image failed on permissions already granted: permissions=" + Arrays.asList(permissions) + ", uri=" + uri);
            return true;
        }
        Log.d(TAG, "read image failed, try again after request permission: permissions=" + Arrays.asList(permissions) + ", uri=" + uri);

        // The callback keeps the activity and the URI and retries the read once; a second failure
        // gives code 3, a denial gives code 4.
        PermissionManager.requestPermissions(activity, permissions, new PermissionCallback() {
            @Override
            public void onGranted(String[] grantedPermissions) {
                byte[] bytes = readUriBytes(activity, uri);
                if (bytes != null) {
                    deliverImage(bytes, "read image success on permissions granted: permissions=" + Arrays.asList(permissions) + ", uri=" + uri);
                } else {
                    reportFailure(3, "read image failed on permissions granted: permissions=" + Arrays.asList(permissions) + ", uri=" + uri);
                }
            }

            @Override
            public void onDenied(String[] deniedPermissions) {
                reportFailure(4, "read image failed on permissions denied: permissions=" + Arrays.asList(permissions) + ", uri=" + uri);
            }
        });
        return true;
    }

    /**
     * From API 33 images need READ_MEDIA_IMAGES; older releases use READ_EXTERNAL_STORAGE.
     */
    private static String[] galleryPermissions() {
        final String permission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission = Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        }

        return new String[]{permission};
    }

    /**
     * ACTION_GET_CONTENT is tried first and ACTION_PICK on the media store second; only when both
     * throw is code 2 reported, with both messages. The second intent carries no MIME filter, so
     * the format check in deliverImage still applies.
     */
    private static void launchGallery(Activity activity) {
        final List<String> launchActions = new ArrayList<String>();

        try {
            final Intent intent = createGalleryIntent();
            activity.startActivityForResult(intent, REQUEST_CODE_GALLERY);

            Log.d(TAG, "launch gallery with action: " + intent.getAction() + ", supportedFormats=" + Arrays.toString(supportedFormats));
        } catch (Exception e1) {
            Log.e(TAG, "launch gallery failed, try fallback", e1);

            launchActions.add(Intent.ACTION_GET_CONTENT + "(failed)");
            try {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                activity.startActivityForResult(intent, REQUEST_CODE_GALLERY);
            } catch (Exception e2) {
                Log.e(TAG, "launch gallery fallback failed", e2);
                launchActions.add(Intent.ACTION_PICK + "(failed)");
                reportFailure(2, "launch gallery failed: actions=" + launchActions
                        + ", exception1=" + e1.getMessage()
                        + ", exception2=" + e2.getMessage());
            }
        }
    }

    private static Intent createGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        String[] mimeTypes = toMimeTypes(supportedFormats);
        if (mimeTypes != null) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        return intent;
    }

    /**
     * Reads the whole stream into memory in 8 KB chunks. A null stream or any exception gives
     * null, which onActivityResult treats as a read failure. Both streams are closed in finally on
     * every path.
     */
    private static byte[] readUriBytes(Activity activity, Uri uri) {
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            inputStream = activity.getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                return null;
            }
            outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8 * 1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
            return outputStream.toByteArray();
        } catch (Exception e) {
            Log.e(TAG, "uriToBytes failed", e);
            return null;
        } finally {
            IoUtils.closeQuietly(inputStream);
            IoUtils.closeQuietly(outputStream);
        }
    }

    /**
     * Checks run in a fixed order: format (code 9), then original size (code 5), then pass-through
     * or compression (code 7).
     */
    private static void deliverImage(byte[] originalBytes, String logPrefix) {
        //copy before delivering, since reset() will null out static fields afterwards.
        final long maxInputSize = originalMaxSize;
        final long maxOutputSize = compressMaxSize;
        final String[] formats = supportedFormats;

        // The format comes from the leading bytes, not from the URI or the MIME type the gallery
        // reported.
        if (formats != null && formats.length > 0) {
            String detected = detectFormat(originalBytes);
            if (detected == null || !Arrays.asList(formats).contains(detected)) {
                reportFailure(9, "unsupported image format: detected="
                        + (detected != null ? detected : "unknown")
                        + ", allowed=" + Arrays.toString(formats)
                        + ", " + logPrefix);
                return;
            }
        }
        // -1 skips this check; with a 1048576 limit, a 2000000-byte image fails as "1.91MB exceeds
        // max 1.00MB".
        if (maxInputSize > 0 && originalBytes.length > maxInputSize) {
            reportFailure(5,
                    "original size " + FileSizes.formatBytes(originalBytes.length)
                            + " exceeds max " + FileSizes.formatBytes(maxInputSize)
                            + ", " + logPrefix);
            return;
        }

        // Without compression, PNG and JPEG pass unchanged and other formats are re-encoded; if
        // decoding fails, the original bytes are delivered as they are.
        if (maxOutputSize == -1) {
            byte[] passthrough = ensureStandardFormat(originalBytes);
            if (passthrough == null) {
                passthrough = originalBytes;
            }
            reportSuccess(passthrough, "size=" + FileSizes.formatBytes(passthrough.length) + ", " + logPrefix);
            return;
        }

        // The result may be null or still too large, since compressToMaxSize returns its best
        // attempt, so the size is checked again; a null result is logged as "-1 B".
        byte[] compressed = compressToMaxSize(originalBytes, maxOutputSize);
        if (compressed != null && compressed.length <= maxOutputSize) {
            reportSuccess(compressed, "size=" + FileSizes.formatBytes(compressed.length)
                    + " (compressed from " + FileSizes.formatBytes(originalBytes.length) + "), " + logPrefix);
        } else {
            reportFailure(7,
                    "compressed size " + FileSizes.formatBytes(compressed == null ? -1 : compressed.length)
                            + " exceeds max " + FileSizes.formatBytes(maxOutputSize)
                            + ", original size " + FileSizes.formatBytes(originalBytes.length)
                            + ", " + logPrefix);
        }
    }

    /**
     * 将任意格式图片压缩到指定大小以内.
     *
     * @param src     原始图片字节数组
     * @param maxSize 最大字节数
     * @return 压缩后的字节数组，未达到目标时返回已得到的最小结果，解码失败返回 null
     */
    private static byte[] compressToMaxSize(byte[] src, long maxSize) {
        // out starts as the source, so the result is never larger than the input and is the
        // smallest encoding seen across all rounds.
        byte[] out = src;
        if (maxSize <= 0) {
            Log.d(TAG, "compressToMaxSize: max size " + FileSizes.formatBytes(maxSize) + " invalid, no need to compress");
        } else if (src.length <= maxSize) {
            Log.d(TAG, "compressToMaxSize: original size " + FileSizes.formatBytes(src.length) + " is less than max size " + FileSizes.formatBytes(maxSize) + ", no need to compress");
        } else {
            // Decoding failure gives null, which deliverImage reports as code 7.
            Bitmap bitmap = BitmapFactory.decodeByteArray(src, 0, src.length);
            if (bitmap == null) {
                Log.d(TAG, "compressToMaxSize: fail to decode bytes as bitmap");
                return null;
            }

            // Images with alpha stay PNG so transparency survives; PNG is lossless, so each size
            // gets only one encode.
            Bitmap.CompressFormat format = bitmap.hasAlpha() ?
                    Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;

            Bitmap temp = bitmap;
            try {
                // Up to six rounds of encoding, each followed by a scale to 70% per side, e.g.
                // 4000x3000, then 2800x2100, then 1960x1470.
                for (int attemptCount = 0; attemptCount < 6; attemptCount++) {
                    byte[] data;

                    //1，压缩质量.
                    if (format == Bitmap.CompressFormat.JPEG) {
                        int quality = 90; //从最高开始减少.
                        // JPEG tries qualities 90, 80 and so on down to 10, nine encodes per size,
                        // and returns the first one that fits.
                        while (quality >= 10) {
                            data = compressBitmap(temp, format, quality);
                            if (data != null) {
                                if (data.length < out.length) {
                                    out = data;
                                }
                                if (data.length <= maxSize) {
                                    Log.d(TAG, "compressToMaxSize: compress success: size=" + FileSizes.formatBytes(data.length) + ", format=" + format.name() + ", attemptCount=" + (attemptCount + 1));
                                    return data;
                                }
                            }
                            quality -= 10;
                        }
                    } else {
                        data = compressBitmap(temp, format, 100);
                        if (data != null) {
                            if (data.length < out.length) {
                                out = data;
                            }
                            if (data.length <= maxSize) {
                                Log.d(TAG, "compressToMaxSize: compress success: size=" + FileSizes.formatBytes(data.length) + ", format=" + format.name() + ", attemptCount=" + (attemptCount + 1));
                                return data;
                            }
                        }
                    }

                    //2，缩小尺寸.
                    int newWidth = (int) (temp.getWidth() * 0.7F);
                    int newHeight = (int) (temp.getHeight() * 0.7F);
                    // Stops before either side drops below 16 px, e.g. a 20 px side would become
                    // 14, and returns the smallest result so far.
                    if (newWidth < 16 || newHeight < 16) {
                        Log.d(TAG, "compressToMaxSize: new size is too small, abort compressing: size=" + newWidth + "x" + newHeight + ", format=" + format.name() + ", attemptCount=" + (attemptCount + 1));
                        return out;
                    }
                    Bitmap scaled = Bitmap.createScaledBitmap(temp, newWidth, newHeight, true);
                    // createScaledBitmap can return the same instance; that case ends the loop so
                    // the bitmap is not recycled while still in use.
                    if (scaled == null || scaled == temp) {
                        Log.d(TAG, "compressToMaxSize: fail to create scaled bitmap, abort compressing: size=" + newWidth + "x" + newHeight + ", format=" + format.name() + ", attemptCount=" + (attemptCount + 1));
                        return out;
                    }
                    // Only intermediate bitmaps are recycled here; the decoded original is kept
                    // for the finally block.
                    if (temp != bitmap) {
                        //释放上一次缩放创建的中间 bitmap，保留最终结果.
                        temp.recycle();
                    }
                    temp = scaled;

                    Log.d(TAG, "compressToMaxSize: compress image after scaled: size=" + newWidth + "x" + newHeight + ", format=" + format.name() + ", attemptCount=" + (attemptCount + 1));
                }
            } catch (Exception e) {
                // Any error ends compression quietly; the smallest result so far is returned and
                // deliverImage decides whether it fits.
                Log.e(TAG, "compressToMaxSize: errors happen while compressing", e);
            } finally {
                // Recycles the last scaled bitmap and the decoded original on every exit; returned
                // arrays are separate copies, so they stay valid.
                if (temp != null && temp != bitmap) {
                    temp.recycle();
                }
                bitmap.recycle();
            }
        }

        return out;
    }

    /**
     * Maps lowercase names to the names detectFormat returns, with jpg and jpeg both becoming
     * jpeg; unknown names give null. The input must not be null, which filterSupportedFormats
     * ensures.
     */
    private static String normalizeFormat(String candidate) {
        switch (candidate) {
            case "jpg":
            case "jpeg":
                return "jpeg";
            case "png":
                return "png";
            case "webp":
                return "webp";
            case "gif":
                return "gif";
            case "bmp":
                return "bmp";
            case "heic":
                return "heic";
            case "heif":
                return "heif";
            default:
                return null;
        }
    }

    /**
     * The names here match normalizeFormat, so deliverImage can compare them to the allowed list
     * directly; null means no known signature.
     */
    private static String detectFormat(byte[] data) {
        if (isPng(data)) {
            return "png";
        }
        if (isJpeg(data)) {
            return "jpeg";
        }
        if (isWebp(data)) {
            return "webp";
        }
        if (isGif(data)) {
            return "gif";
        }
        if (isBmp(data)) {
            return "bmp";
        }
        if (isHeic(data)) {
            return "heic";
        }
        if (isHeif(data)) {
            return "heif";
        }
        return null;
    }

    /**
     * Brands are four ASCII characters; mif1 and msf1 count as heif, the others as heic.
     */
    private static final Set<String> heicBrands = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "heic", "heix", "hevc", "hevx", "heim", "heis")));
    private static final Set<String> heifBrands = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "mif1", "msf1")));

    /**
     * Bytes are masked with 0xFF so signed Java bytes compare as 0 to 255; the length check keeps
     * short input from indexing out of range.
     */
    private static boolean isPng(byte[] d) {
        return d != null && d.length >= 8 &&
                (d[0] & 0xFF) == 0x89 && (d[1] & 0xFF) == 0x50 && (d[2] & 0xFF) == 0x4E && (d[3] & 0xFF) == 0x47 &&
                (d[4] & 0xFF) == 0x0D && (d[5] & 0xFF) == 0x0A && (d[6] & 0xFF) == 0x1A && (d[7] & 0xFF) == 0x0A;
    }

    private static boolean isJpeg(byte[] d) {
        return d != null && d.length >= 3 &&
                (d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xD8 && (d[2] & 0xFF) == 0xFF;
    }

    /**
     * Bytes 4 to 7 are not compared; only bytes 0 to 3 and 8 to 11 must match.
     */
    private static boolean isWebp(byte[] d) {
        return d != null && d.length >= 12 &&
                (d[0] & 0xFF) == 0x52 && (d[1] & 0xFF) == 0x49 && (d[2] & 0xFF) == 0x46 && (d[3] & 0xFF) == 0x46 &&
                (d[8] & 0xFF) == 0x57 && (d[9] & 0xFF) == 0x45 && (d[10] & 0xFF) == 0x42 && (d[11] & 0xFF) == 0x50;
    }

    /**
     * Byte 4 may take either of two values; the other five bytes are fixed.
     */
    private static boolean isGif(byte[] d) {
        return d != null && d.length >= 6 &&
                (d[0] & 0xFF) == 0x47 && (d[1] & 0xFF) == 0x49 && (d[2] & 0xFF) == 0x46 && (d[3] & 0xFF) == 0x38 &&
                ((d[4] & 0xFF) == 0x37 || (d[4] & 0xFF) == 0x39) && (d[5] & 0xFF) == 0x61;
    }

    /**
     * Checks only two leading bytes, the loosest test, and detectFormat runs it after the stricter
     * ones.
     */
    private static boolean isBmp(byte[] d) {
        return d != null && d.length >= 2 &&
                (d[0] & 0xFF) == 0x42 && (d[1] & 0xFF) == 0x4D;
    }

    private static boolean isHeic(byte[] data) {
        return matchesFtypBrand(data, heicBrands);
    }

    private static boolean isHeif(byte[] data) {
        return matchesFtypBrand(data, heifBrands);
    }

    /**
     * Needs at least 12 bytes: bytes 4 to 7 must spell "ftyp", and bytes 8 to 11, read as ASCII,
     * must be in the brand set. Only this one brand is compared, and bytes 0 to 3 are not checked.
     */
    private static boolean matchesFtypBrand(byte[] d, Set<String> brands) {
        if (d == null || d.length < 12) {
            return false;
        }
        if (d[4] == (byte) 'f' && d[5] == (byte) 't' && d[6] == (byte) 'y' && d[7] == (byte) 'p') {
            return brands.contains(new String(d, 8, 4, StandardCharsets.US_ASCII));
        }
        return false;
    }

    /**
     * 压缩为 JPEG/PNG 标准格式，已是标准格式的直接返回原字节，无需重新编码.
     */
    private static byte[] ensureStandardFormat(byte[] src) {
        // PNG and JPEG come back as the same array without re-encoding; other formats are decoded
        // and encoded at quality 100, or give null if decoding fails.
        if (isPng(src) || isJpeg(src)) {
            Log.d(TAG, "encodeBytes: input is already PNG/JPEG, skip re-encode");
            return src;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(src, 0, src.length);
        if (bitmap == null) {
            Log.d(TAG, "encodeBytes: fail to decode bytes as bitmap");
            return null;
        }
        Bitmap.CompressFormat format = bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        byte[] out = compressBitmap(bitmap, format, 100);
        bitmap.recycle();
        return out;
    }

    /**
     * 压缩 Bitmap 到指定格式和质量.
     *
     * @param bitmap  源 Bitmap
     * @param format  目标格式
     * @param quality 压缩质量
     * @return 压缩后的字节数组，失败返回 null
     */
    private static byte[] compressBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        // Returns null when compress reports false or throws, so callers skip that attempt.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            boolean ok = bitmap.compress(format, quality, out);
            if (ok) {
                return out.toByteArray();
            }
        } catch (Exception e) {
            Log.e(TAG, "compress bitmap failed: format=" + format + ", quality=" + quality, e);
        } finally {
            IoUtils.closeQuietly(out);
        }
        return null;
    }

    /**
     * The listener is taken before reset() clears it, and reset runs before the callback, so a new
     * pick started inside the callback keeps its own state.
     */
    private static void reportSuccess(byte[] bytes, String msg) {
        PickListener l = listener;
        reset();
        msg = String.format("%s => %s", "Pick photo success", msg);
        if (l != null) {
            l.onSuccess(bytes, msg);
        }
        Log.d(TAG, msg);
    }

    /**
     * Codes: 2 launch failed, 3 read failed, 4 permission denied, 5 original too large, 6 and 8
     * invalid limits, 7 compression failed, 9 format not allowed.
     */
    private static void reportFailure(int code, String msg) {
        PickListener l = listener;
        reset();
        msg = String.format("%s => %s", "Pick photo failed", msg);
        if (l != null) {
            l.onFailure(code, msg);
        }
        Log.e(TAG, msg);
    }

    private static void reportCancel(String msg) {
        PickListener l = listener;
        reset();
        msg = String.format("%s => %s", "Pick photo cancel", msg);
        if (l != null) {
            l.onCancel(msg);
        }
        Log.d(TAG, msg);
    }

    /**
     * 过滤参数中的格式列表，只保留支持的格式.
     * <p>
     * null 或空表示支持所有格式，返回 null.
     * 若有值但全是未知格式，降级为支持所有格式.
     * </p>
     */
    private static String[] filterSupportedFormats(String[] src) {
        // Entries are trimmed, lowercased and normalized, and duplicates are dropped in first-seen
        // order, e.g. {" JPG", "jpeg", "tiff"} gives {"jpeg"}.
        if (src == null || src.length == 0) {
            return null;
        }
        LinkedHashSet<String> set = new LinkedHashSet<>(src.length);
        for (String item : src) {
            if (item == null) {
                continue;
            }
            String trimmed = item.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            String normalized = normalizeFormat(trimmed.toLowerCase(Locale.ROOT));
            if (normalized != null) {
                set.add(normalized);
            } else {
                Log.w(TAG, "unknown supported_format, ignore: " + item);
            }
        }
        if (set.isEmpty()) {
            Log.w(TAG, "all supported_format entries are unknown, fall back to allow all: " + Arrays.toString(src));
            return null;
        }
        return set.toArray(new String[0]);
    }

    /**
     * format 转 MIME type.
     */
    private static String[] toMimeTypes(String[] items) {
        // Each name gets an "image/" prefix, e.g. "jpeg" gives image/jpeg.
        if (items == null || items.length == 0) {
            return null;
        }

        String[] mimeTypes = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            mimeTypes[i] = "image/" + items[i];
        }
        return mimeTypes;
    }

    /**
     * Restores the state meaning no pick in progress: no listener, no size limits and any format
     * allowed.
     */
    private static void reset() {
        listener = null;
        originalMaxSize = -1;
        compressMaxSize = -1;
        supportedFormats = null;
    }

    /**
     * For each pick that reaches a report, exactly one method is called; success bytes are either
     * the original bytes, a re-encoded PNG or JPEG, or a compressed result.
     */
    public interface PickListener {

        void onSuccess(byte[] bytes, String msg);

        void onFailure(int code, String msg);

        void onCancel(String msg);
    }
}
