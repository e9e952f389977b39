/*
 * Downloads http and https URLs through the system DownloadManager and reports each task's outcome
 * to a listener. download() checks the URL and strips its fragment, then asks for storage
 * permission when needed. enqueue() builds the system request, records the returned id in id-keyed
 * collections and registers a completion receiver once. Completion is detected both by that
 * broadcast and by a polling chain that starts 500 ms after enqueue. Both paths go through
 * pollStatus(), and finishDownload() removes the id, so only the first finished path reports.
 * reset() unregisters the receiver and drops all tracking, after which pending polls and
 * broadcasts end silently.
 */
package app.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.util.UiUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import permission.PermissionCallback;
import permission.PermissionManager;
import storage.StoragePaths;

/**
 * 基于系统 DownloadManager 的下载入口。
 *
 * <p>默认保存到系统 Downloads 目录。
 */
public class DownloadHelper {

    /**
     * Matches the extended form, e.g. filename*=UTF-8''report%20v2.pdf; group 1 runs up to the
     * next semicolon and still includes the charset prefix.
     */
    private static final Pattern FILENAME_STAR_PATTERN =
            Pattern.compile("filename\\*=([^;]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 holds a quoted name and group 2 an unquoted one ending at a semicolon or whitespace;
     * only one is set per match. Because "=" must directly follow "filename", a filename*=
     * parameter never matches here.
     */
    private static final Pattern FILENAME_PATTERN =
            Pattern.compile(
                    "filename=\"([^\"]+)\"|filename=([^;\\s]+)",
                    Pattern.CASE_INSENSITIVE);

    /**
     * Weak reference, so the helper does not keep the Activity alive; once it has been collected,
     * download, enqueue and pollStatus return without calling any listener.
     */
    private final WeakReference<Activity> activityRef;
    /**
     * Ids still awaiting a result. Membership is the single-completion guard: finishDownload
     * proceeds only when it actually removes the id.
     */
    private final Set<Long> pendingIds = new HashSet<>();
    /**
     * Listener for each enqueued id; pollStatus stops when none is found, and finishDownload
     * removes the entry together with the id.
     */
    private final Map<Long, DownloadListener2> callbacks = new HashMap<>();
    private final Map<Long, DownloadRequest> requests = new HashMap<>();
    /**
     * Single slot for a request waiting on the permission result; a second download() call before
     * that result replaces both this request and its callback.
     */
    private DownloadRequest pendingRequest;
    private DownloadListener2 pendingCallback;
    /**
     * Prevents registering the receiver twice; reset() clears it, so the next enqueue registers
     * again.
     */
    private boolean receiverRegistered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            // A default of -1 means the extra was missing. Ids not tracked here, such as other
            // apps' downloads or ones already finished, are ignored.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (id < 0 || !pendingIds.contains(id)) {
                return;
            }
            // The broadcast carries only the id, so the status is read from the manager by
            // starting a fresh poll at retry 0.
            pollStatus(id, 0);
        }
    };

    public DownloadHelper(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /** 下载入口：需要时先申请权限，再入队下载 */
    public void download(DownloadRequest request, DownloadListener2 callback) {
        // Without an Activity there is no context for permissions or the manager, so the call
        // returns without notifying the callback.
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        // A null or empty URL fails through the callback at once, before any permission prompt.
        if (TextUtils.isEmpty(request.url)) {
            Log.w("DownloadManager", "empty download url");
            callback.onFailed();
            return;
        }
        // The fragment is removed first, so the scheme check and the enqueued request see the same
        // URL; a link ending in #page is fetched without that suffix.
        String target = stripFragment(request.url);
        // Only http and https pass; a file, data or ftp URL, or one with no scheme, fails through
        // the callback.
        if (!isHttpUrl(target)) {
            Log.w("DownloadManager", "unsupported download url: " + request.url);
            callback.onFailed();
            return;
        }
        // DownloadRequest is immutable, so every other field is copied onto a new request built
        // around the stripped URL.
        request = DownloadRequest.builder(target)
                .setUserAgent(request.userAgent)
                .setCookie(request.cookie)
                .setContentDisposition(request.contentDisposition)
                .setMimeType(request.mimeType)
                .setDescription(request.description)
                .setDestination(request.destination)
                .setPermissionMessage(request.permissionMessage)
                .build();
        // When permission is needed, the request is parked in the pending slot and resumed by the
        // grant callback below.
        if (PermissionManager.needsRuntimePermission(activity)) {
            pendingRequest = request;
            pendingCallback = callback;
            String rationale = TextUtils.isEmpty(request.permissionMessage)
                    ? "下载功能需要存储权限，请在「设置」中为本 App 开启存储权限。"
                    : request.permissionMessage;
            PermissionManager.requestWithSettingsFallback(
                    activity,
                    PermissionManager.storagePermissions,
                    rationale,
                    new PermissionCallback() {
                        @Override
                        public void onGranted(String[] permissions) {
                            // The slot is read and cleared before enqueuing, so a repeated grant
                            // cannot enqueue the same request twice; if reset() already emptied
                            // it, nothing happens.
                            DownloadRequest pr = pendingRequest;
                            DownloadListener2 pc = pendingCallback;
                            pendingRequest = null;
                            pendingCallback = null;
                            if (pr != null && pc != null) {
                                enqueue(pr, pc);
                            }
                        }

                        @Override
                        public void onDenied(String[] permissions) {
                            // A denial fails the parked callback and drops its request.
                            DownloadListener2 pc = pendingCallback;
                            pendingRequest = null;
                            pendingCallback = null;
                            if (pc != null) {
                                pc.onFailed();
                            }
                        }
                    });
            return;
        }
        enqueue(request, callback);
    }

    public static boolean isHttpUrl(String url) {
        // The comparison ignores case, so HTTPS passes; a string without a scheme gives a null
        // scheme and fails.
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Returns the input string unchanged when there is no fragment; otherwise returns the
     * toString() of a Uri rebuilt without it.
     */
    public static String stripFragment(String url) {
        Uri uri = Uri.parse(url);
        String fragment = uri.getFragment();
        if (TextUtils.isEmpty(fragment)) {
            return url;
        }
        return uri.buildUpon().fragment(null).build().toString();
    }

    private void enqueue(DownloadRequest request, DownloadListener2 callback) {
        // The Activity is read again because enqueue can run later, after a permission grant.
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        try {
            DownloadManager.Request managerRequest = new DownloadManager.Request(Uri.parse(request.url));
            DownloadDestination destination = request.destination;
            // Temporary downloads are hidden from the Downloads UI. Before Android Q their
            // notification is hidden; from Q on it is shown on completion.
            if (destination.isTemporary()) {
                managerRequest.setVisibleInDownloadsUi(false);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    managerRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                } else {
                    managerRequest.setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                }
            } else {
                // For a non-temporary destination without notifications, Q and later use
                // VISIBILITY_VISIBLE, shown only while running; earlier versions hide it.
                if (!destination.showNotification) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        managerRequest.setNotificationVisibility(
                                DownloadManager.Request.VISIBILITY_VISIBLE);
                    } else {
                        managerRequest.setNotificationVisibility(
                                DownloadManager.Request.VISIBILITY_HIDDEN);
                    }
                } else {
                    managerRequest.setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                }
            }
            // For non-temporary destinations the enum flag decides; for temporary ones it was
            // already forced to false above.
            if (!destination.isTemporary()) {
                managerRequest.setVisibleInDownloadsUi(destination.visibleInDownloadsUi);
            }
            managerRequest.setAllowedOverMetered(true);
            managerRequest.setAllowedOverRoaming(true);
            // The resolved name is used both as the notification title and as the file name on
            // disk.
            String fileName = resolveFileName(request.contentDisposition, request.url,
                    request.mimeType, destination);
            managerRequest.setTitle(fileName);
            managerRequest.setDescription(TextUtils.isEmpty(request.description)
                    ? "游戏内下载" : request.description);
            if (!TextUtils.isEmpty(request.mimeType)) {
                managerRequest.setMimeType(request.mimeType);
            }
            // Headers are added only when non-empty, so empty strings are skipped just like null.
            if (!TextUtils.isEmpty(request.userAgent)) {
                managerRequest.addRequestHeader("User-Agent", request.userAgent);
            }
            if (!TextUtils.isEmpty(request.cookie)) {
                managerRequest.addRequestHeader("Cookie", request.cookie);
            }
            // With no subDirectory (DOWNLOADS has null), the relative path is just the file name
            // inside the public directory. Otherwise StoragePaths builds it. Only the
            // public-directory branch below uses the value.
            String relativePath = TextUtils.isEmpty(destination.subDirectory)
                    ? fileName
                    : StoragePaths.relativePath(activity, destination.subDirectory, fileName);
            if (destination.isTemporary()) {
                // getExternalCacheDir returns null when external storage is unavailable; the
                // internal cache is used then.
                File cacheDir = activity.getExternalCacheDir();
                if (cacheDir == null) {
                    cacheDir = activity.getCacheDir();
                }
                File file = new File(cacheDir, fileName);
                // sanitizeFileName has replaced every slash, so the parent is the cache directory
                // itself; mkdirs creates it if missing, and its result is not checked.
                File parentFile = file.getParentFile();
                if (parentFile != null && !parentFile.exists()) {
                    parentFile.mkdirs();
                }
                managerRequest.setDestinationUri(Uri.fromFile(file));
                Log.d("DownloadManager", "enqueue temp download id pending, dest=" + file.getAbsolutePath()
                        + ", url=" + request.url);
            } else {
                managerRequest.setDestinationInExternalPublicDir(destination.directory, relativePath);
                Log.d("DownloadManager", "enqueue download id pending, dest="
                        + destination.directory + "/" + relativePath + ", url=" + request.url);
            }
            DownloadManager manager =
                    (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // A missing service is turned into an exception so the catch below reports onFailed.
            if (manager == null) {
                throw new IllegalStateException("DownloadManager unavailable");
            }
            long id = manager.enqueue(managerRequest);
            Log.d("DownloadManager", "enqueue download id=" + id);
            // Tracking is recorded before the receiver is registered and the first poll is
            // scheduled, so a broadcast that arrives at once still finds the id.
            pendingIds.add(id);
            callbacks.put(id, callback);
            requests.put(id, request);
            ensureReceiverRegistered();
            callback.onEnqueued();
            schedulePoll(id);
        } catch (Exception e) {
            Log.e("DownloadManager", "enqueue download failed: " + request.url, e);
            callback.onFailed();
        }
    }

    private void ensureReceiverRegistered() {
        if (receiverRegistered) {
            return;
        }
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(activity, filter);
        receiverRegistered = true;
    }

    private void registerReceiver(Activity activity, IntentFilter filter) {
        // On Android 13 and later, the three-argument overload is called reflectively with
        // RECEIVER_NOT_EXPORTED. A failed lookup or invocation is logged and falls through to the
        // two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                Context.class.getMethod("registerReceiver", BroadcastReceiver.class,
                        IntentFilter.class, int.class)
                        .invoke(activity, receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                return;
            } catch (ReflectiveOperationException e) {
                Log.w("DownloadManager", "registerReceiver with flags failed, fallback to legacy API", e);
            }
        }
        activity.registerReceiver(receiver, filter);
    }

    private void schedulePoll(long id) {
        // The first status check runs 500 ms after enqueue, with the retry count at 0.
        UiUtil.postDelayed(new Runnable() {
            @Override
            public void run() {
                pollStatus(id, 0);
            }
        }, 500);
    }

    /**
     * Returns silently if the Activity is gone, no listener is stored, or the id is no longer
     * pending, so stale polls stop after a finish or reset. A missing manager, a null cursor or a
     * missing row all count as failure.
     */
    private void pollStatus(final long id, final int retry) {
        Activity activity = activityRef.get();
        DownloadListener2 callback = callbacks.get(id);
        if (activity == null || callback == null || !pendingIds.contains(id)) {
            return;
        }
        DownloadManager manager =
                (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            finishDownload(id, callback, false, null, null, null);
            return;
        }
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));
        if (cursor == null) {
            finishDownload(id, callback, false, null, null, null);
            return;
        }
        try {
            if (!cursor.moveToFirst()) {
                finishDownload(id, callback, false, null, null, null);
                return;
            }
            // A missing status column also falls through to the failure call after this block.
            int statusColumn = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            if (statusColumn >= 0) {
                int status = cursor.getInt(statusColumn);
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    // On success, the URI, local path and media type are read from the same cursor
                    // row before it is closed.
                    Uri downloadedUri = getDownloadedUri(cursor, manager, id);
                    finishDownload(id, callback, true, downloadedUri,
                            getLocalFilePath(cursor, downloadedUri),
                            getMediaType(cursor));
                    return;
                } else if (status == DownloadManager.STATUS_FAILED) {
                    finishDownload(id, callback, false, null, null, null);
                    return;
                } else if (retry < 1200) {
                    long delay = retry < 10 ? 300 : 500;
                    Log.d("DownloadManager", "download in progress, poll=" + (retry + 1)
                            + ", id=" + id + ", status=" + status);
                    UiUtil.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pollStatus(id, retry + 1);
                        }
                    }, delay);
                    return;
                } else {
                    Log.w("DownloadManager", "download poll timeout, id=" + id
                            + ", status=" + status);
                    finishDownload(id, callback, false, null, null, null);
                    return;
                }
            }
            finishDownload(id, callback, false, null, null, null);
        } catch (Exception e) {
            Log.e("DownloadManager", "handle download complete failed, id=" + id, e);
            finishDownload(id, callback, false, null, null, null);
        } finally {
            // Runs on every return path inside the try, so each poll closes its cursor.
            cursor.close();
        }
    }

    private void finishDownload(
            final long id,
            final DownloadListener2 callback,
            final boolean success,
            final Uri downloadedUri,
            final String localPath,
            final String mediaType) {
        // The broadcast and the poll chain can both reach here for one id; only the caller that
        // removes the id continues, so the listener is called once.
        if (!pendingIds.remove(id)) {
            return;
        }
        callbacks.remove(id);
        requests.remove(id);
        // Tracking is cleared first; the listener then runs through UiUtil.post.
        UiUtil.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    dispatchResult(callback, id, downloadedUri, localPath, mediaType);
                } else {
                    callback.onFailed();
                }
            }
        });
    }

    private static void dispatchResult(
            DownloadListener2 callback,
            long id,
            Uri uri,
            String localPath,
            String mediaType) {
        if (uri == null) {
            // 没有可用的文件 URI 时按失败处理
            callback.onFailed();
            return;
        }
        // localPath and mediaType may be null, e.g. the path for a content URI on Android N and
        // later.
        callback.onComplete(id, uri, localPath, mediaType);
    }

    /** 按 Content-Disposition、URL 和 MIME 类型推断下载文件名 */
    public static String fileNameFor(String contentDisposition, String url, String mimeType) {
        // DOWNLOADS only matters for the last-resort name, which then starts with "download_".
        return resolveFileName(contentDisposition, url, mimeType, DownloadDestination.DOWNLOADS);
    }

    /**
     * Tries filename*, then filename, then URLUtil.guessFileName, then a timestamp name. Each
     * candidate is sanitized, and one that is empty after sanitizing moves on to the next source.
     */
    private static String resolveFileName(String contentDisposition, String url, String mimeType,
                                          DownloadDestination destination) {
        if (!TextUtils.isEmpty(contentDisposition)) {
            Matcher star = FILENAME_STAR_PATTERN.matcher(contentDisposition);
            if (star.find()) {
                String encoded = star.group(1).trim();
                // Drops the charset prefix: in "UTF-8''report%20v2.pdf" the index is 5, so
                // "report%20v2.pdf" remains, and it decodes to "report v2.pdf".
                int idx = encoded.indexOf("''");
                if (idx >= 0) {
                    encoded = encoded.substring(idx + 2);
                }
                String value = sanitizeFileName(urlDecode(encoded));
                if (!TextUtils.isEmpty(value)) {
                    return value;
                }
            }
            Matcher normal = FILENAME_PATTERN.matcher(contentDisposition);
            if (normal.find()) {
                // groupCount() is 2, and the first non-empty group wins. URL decoding also turns
                // "+" into a space, so filename=a+b.txt gives "a b.txt".
                for (int i = 1; i <= normal.groupCount(); i++) {
                    String value = normal.group(i);
                    if (!TextUtils.isEmpty(value)) {
                        value = sanitizeFileName(urlDecode(value));
                        if (!TextUtils.isEmpty(value)) {
                            return value;
                        }
                    }
                }
            }
        }
        String guessed = URLUtil.guessFileName(url, contentDisposition, mimeType);
        if (!TextUtils.isEmpty(guessed)) {
            guessed = sanitizeFileName(guessed);
            if (!TextUtils.isEmpty(guessed)) {
                return guessed;
            }
        }
        // The prefix follows the destination; TEMP_PICTURES gets ".jpg" and every other
        // destination gets ".mp4", e.g. image_ followed by the current millis and .jpg.
        String prefix;
        if (destination == DownloadDestination.TEMP_PICTURES) {
            prefix = "image_";
        } else if (destination == DownloadDestination.TEMP_MOVIES) {
            prefix = "video_";
        } else {
            prefix = "download_";
        }
        String ext;
        if (destination == DownloadDestination.TEMP_PICTURES) {
            ext = ".jpg";
        } else {
            ext = ".mp4";
        }
        return prefix + System.currentTimeMillis() + ext;
    }

    private static String urlDecode(String v) {
        // URLDecoder throws on malformed percent escapes such as "%zz"; the raw value is then
        // kept.
        try {
            return URLDecoder.decode(v, "UTF-8");
        } catch (Exception ignore) {
            return v;
        }
    }

    private static String getMediaType(Cursor cursor) {
        int idx = cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE);
        // Returns null when the column is absent.
        return idx < 0 ? null : cursor.getString(idx);
    }

    /**
     * Prefers the COLUMN_LOCAL_URI string and otherwise asks the manager. An exception there gives
     * null, which dispatchResult turns into onFailed.
     */
    private static Uri getDownloadedUri(Cursor cursor, DownloadManager manager, long id) {
        int idx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
        if (idx >= 0) {
            String local = cursor.getString(idx);
            if (!TextUtils.isEmpty(local)) {
                return Uri.parse(local);
            }
        }
        try {
            return manager.getUriForDownloadedFile(id);
        } catch (Exception e) {
            Log.w("DownloadManager", "getUriForDownloadedFile failed, id=" + id, e);
            return null;
        }
    }

    private static String getLocalFilePath(Cursor cursor, Uri downloadedUri) {
        // Below Android N, COLUMN_LOCAL_FILENAME is read directly. A SecurityException is logged
        // and falls back to the URI check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            try {
                int idx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                if (idx >= 0) {
                    String path = cursor.getString(idx);
                    if (!TextUtils.isEmpty(path)) {
                        return path;
                    }
                }
            } catch (SecurityException e) {
                Log.w("DownloadManager", "COLUMN_LOCAL_FILENAME unavailable, fallback to localUri");
            }
        }
        // Only file URIs map to a path; content URIs give null.
        if (downloadedUri != null && "file".equalsIgnoreCase(downloadedUri.getScheme())) {
            return downloadedUri.getPath();
        }
        return null;
    }

    /**
     * Example: " ../a:b?.txt " trims to "../a:b?.txt", slashes give ".._a:b?.txt", reserved
     * characters give ".._a_b_.txt", and the leading dot gives "download.._a_b_.txt". Names longer
     * than 200 characters are cut, which can drop the extension.
     */
    private static String sanitizeFileName(String name) {
        String result = name.trim();
        result = result.replace("\\", "_").replace("/", "_");
        result = result.replaceAll("[<>:\"|?*\\x00-\\x1f]", "_");
        if (result.startsWith(".")) {
            result = "download" + result;
        }
        if (result.length() > 200) {
            result = result.substring(0, 200);
        }
        return result;
    }

    /**
     * Errors from unregistering are ignored. Clearing tracking makes running polls and late
     * broadcasts end without callbacks. Downloads already in DownloadManager are not removed here.
     */
    public void reset() {
        Activity activity = activityRef.get();
        if (receiverRegistered && activity != null) {
            try {
                activity.unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }
            receiverRegistered = false;
        }
        pendingIds.clear();
        callbacks.clear();
        requests.clear();
        pendingRequest = null;
        pendingCallback = null;
    }
}
