/*
 * Requests Android runtime permissions from an Activity and routes each system result back to the
 * caller's callback. Each request gets a fresh request code and a PendingRequest kept until
 * onRequestPermissionsResult, which the host Activity has to forward. Permission groups are keyed
 * by a hash of their sorted names. That key blocks a second request while one is in flight or
 * within a second of the last result. It also marks groups already asked, so a later denial
 * without rationale is treated as permanent and answered with a settings dialog.
 */
package permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.util.UiUtil;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** 权限申请工具，支持申请去重、永久拒绝检测和跳转系统设置 */
public abstract class PermissionManager {

  /**
   * Request codes count up by one from this start, one per system request, so concurrent requests
   * are told apart.
   */
  private static final AtomicInteger requestCodeCounter = new AtomicInteger(0x7100);
  /**
   * Holds requests between ActivityCompat.requestPermissions and their result; the lock guards
   * only this map.
   */
  private static final HashMap<Integer, PendingRequest> pendingRequests = new HashMap<>();
  private static final Object lock = new Object();

  /**
   * 存储权限组是否正在请求中（key = hash(permissions)）   true = 正在请求 false/不存在 = 空闲
   */
  private static final HashMap<String, Boolean> requestInProgress = new HashMap<String, Boolean>();

  /**
   * 存储每个权限组最后一次请求的时间戳（key = hash(permissions)）
   */
  private static final HashMap<String, Long> lastRequestTime = new HashMap<String, Long>();

  /**
   * 记录已经申请过的权限组
   */
  private static final HashMap<String, Boolean> askedGroups = new HashMap<String, Boolean>();

  /*
   * 是否需要申请存储读写的运行时权限
   */
  public static boolean needsRuntimePermission(Context context) {
    int sdk = Build.VERSION.SDK_INT;
    // Storage permissions are requested only on API levels 23 to 28, and only when they are not
    // all granted already.
    if (sdk >= Build.VERSION_CODES.Q) {
      // Android 10 及以上不申请
      return false;
    }
    if (sdk < Build.VERSION_CODES.M) {
      // Android 6.0 以下不申请
      return false;
    }
    // Android 6.0 ～ 9.0 检查是否已授予
    return !hasPermissions(context, storagePermissions);
  }

  /**
   * 权限申请结果的处理入口，requestCode 不属于本类时返回 false
   */
  public static boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    PendingRequest req = null;
    synchronized (lock) {
      // Removing the entry under the lock means each request code is handled at most once. An
      // unknown code returns false so the caller can pass it on.
      req = pendingRequests.remove(requestCode);
    }
    if (req == null) return false;

    // 申请结束，记录请求完成时间
    setRequesting(req.key, false);
    // Clearing the in-flight flag and stamping the time here starts the one-second window checked
    // in requestInternal.
    setLastRequestTime(req.key, System.currentTimeMillis());

    PermissionCallback cb = req.callback;
    if (cb == null) return true;

    Activity act = req.activityRef != null ? req.activityRef.get() : null;
    // An empty result means the request was cancelled: nothing was granted.
    boolean allGranted = grantResults.length > 0;
    java.util.List<String> denied = new java.util.ArrayList<String>();
    // Reads up to the shorter array.
    for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
      // For permissions [A, B] with results [GRANTED, DENIED], allGranted becomes false and denied
      // holds B. With an empty results array the loop does not run, so onDenied gets an empty
      // array and no dialog is shown.
      if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
        allGranted = false;
        denied.add(permissions[i]);
      }
    }
    String message;
    if (allGranted) {
      // 申请成功，清除记录，以便后续再申请
      askedGroups.remove(req.key);
      cb.onGranted(permissions);
      message = "权限申请通过：" + Arrays.asList(permissions);
    } else {
      String[] deniedArr = denied.toArray(new String[0]);
      // The dialog appears only for requests that carry a rationale and whose Activity is still
      // alive, after a denial. No rationale after a denial is taken as a permanent denial.
      if (act != null && req.rationale != null && deniedArr.length > 0 && !shouldShowRationale(act, deniedArr)) {
        // 无需再展示申请理由时视为永久拒绝，引导用户去设置页
        showSettingsDialog(act, req.rationale);
      }
      // onDenied receives only the denied names, not the whole request.
      cb.onDenied(deniedArr);
      message = "权限申请被拒：" + denied;
    }
    Log.d("PermissionManager", message);
    return true;
  }

  /**
   * 申请权限，有去重机制，同一权限组 1 秒内不重复申请
   */
  public static void requestPermissions(Context context, String[] permissions, PermissionCallback callback) {
    requestInternal(context, permissions, null, callback);
  }

  /**
   * 申请权限，用户永久拒绝时提示去设置
   */
  public static void requestWithSettingsFallback(Activity activity, String[] permissions, String rationale, PermissionCallback callback) {
    // An empty list returns without calling the callback.
    if (permissions.length == 0) return;
    String key = hashPermissions(permissions);
    // Already-granted permissions skip both the permanent-denial check and the system request.
    if (hasPermissions(activity, permissions)) {
      if (callback != null) callback.onGranted(permissions);
      return;
    }
    // 只有申请过才判断是否永久拒绝
    if (Boolean.TRUE.equals(PermissionManager.askedGroups.get(key)) && !PermissionManager.shouldShowRationale(activity, permissions)) {
      // 永久拒绝，引导去设置页
      showSettingsDialog(activity, rationale);
      // The callback learns of the denial right away, while the dialog is still being posted to
      // the UI thread.
      if (callback != null) callback.onDenied(permissions);
      return;
    }
    requestInternal(activity, permissions, rationale, callback);
  }

  private static void requestInternal(Context context, String[] permissions, String rationale, PermissionCallback callback) {
    if (permissions == null || permissions.length == 0) return;
    // 生成 key，用于去重和记录
    String key = hashPermissions(permissions);
    // 只有 Activity 环境才能申请
    Activity activity = context instanceof Activity ? (Activity) context : null;
    // A non-Activity context cannot show the system dialog, so the callback gets onDenied at once.
    if (activity == null) {
      if (callback != null) callback.onDenied(permissions);
      Log.d("PermissionManager", "权限申请无法进行，当前不是Activity环境：" + Arrays.asList(permissions));
      return;
    }
    // 如果正在请求中，直接返回
    if (isRequesting(key)) return;
    // 1 秒内已经申请过，直接返回
    long lastTime = getLastRequestTime(key);
    // A repeat while the same group is in flight, or within 1000 ms of its last result, returns
    // without calling the callback; lastTime 0 means no result was ever recorded.
    if (lastTime > 0 && (System.currentTimeMillis() - lastTime) < 1000) return;
    // 已经有权限，直接通过
    if (hasPermissions(activity, permissions)) {
      if (callback != null) callback.onGranted(permissions);
      Log.d("PermissionManager", "权限申请通过，无需重新申请：" + Arrays.asList(permissions));
      return;
    }
    // 标记正在申请
    setRequesting(key, true);
    // The entry is stored before the system call, so the result handler can always find it by this
    // code.
    int reqCode = requestCodeCounter.getAndIncrement();
    synchronized (lock) {
      pendingRequests.put(reqCode, new PendingRequest(permissions, callback, key, rationale, activity));
    }
    // 标记为已申请
    askedGroups.put(key, true);
    // The outcome arrives later, through onRequestPermissionsResult with reqCode.
    ActivityCompat.requestPermissions(activity, permissions, reqCode);
  }

  /**
   * 弹出对话框引导去应用设置页
   */
  public static void showSettingsDialog(final Activity act, final String message) {
    UiUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Runs on the UI thread; the positive button opens this app's details page in system
        // settings.
        new AlertDialog.Builder(act).setTitle("需要权限").setMessage(message).setNegativeButton("取消", null).setPositiveButton("去设置", (dialog, which) -> openAppSettings(act)).show();
      }
    });
  }

  /** 跳转到应用详情页，让用户手动开启权限 */
  public static void openAppSettings(Activity act) {
    // A failure to start the settings Activity is logged and otherwise ignored.
    try {
      Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      intent.setData(Uri.parse("package:" + act.getPackageName()));
      act.startActivity(intent);
    } catch (Exception e) {
      Log.e("PermissionManager", "openAppSettings failed", e);
    }
  }

  /** 根据权限列表生成标识 key（用于去重） */
  private static String hashPermissions(String[] permissions) {
    if (permissions == null || permissions.length == 0) return "0";
    // 复制一份，避免修改原数组
    String[] sorted = Arrays.copyOf(permissions, permissions.length);
    // Order does not matter: {B, A} and {A, B} both join to "A,B" and so share one key; a null or
    // empty array gives "0".
    Arrays.sort(sorted);
    // 使用 StringBuilder 拼接排序后的权限字符串
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < sorted.length; i++) {
      sb.append(sorted[i]);
      if (i != sorted.length - 1) {
        sb.append(",");
      }
    }
    return String.valueOf(sb.toString().hashCode());
  }

  /** 判断是否有任一权限需要展示申请理由 */
  private static boolean shouldShowRationale(Activity activity, String[] permissions) {
    for (String p : permissions) {
      // True if any one permission would show a rationale; false for an empty array.
      if (ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) {
        return true;
      }
    }
    return false;
  }

  /** 判断当前 context 是否已拥有指定权限 */
  public static boolean hasPermissions(Context context, String[] permissions) {
    // Every permission must be granted; a null or empty array counts as granted.
    if (permissions == null || permissions.length == 0) return true;
    for (String perm : permissions) {
      if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  /** 判断指定权限组当前是否正在申请中 */
  private static boolean isRequesting(String key) {
    Boolean val = requestInProgress.get(key);
    // A key never requested reads as not in flight.
    return val == null ? Boolean.FALSE : val;
  }

  /** 标记某一权限组是否正在申请中 */
  private static void setRequesting(String key, boolean requesting) {
    requestInProgress.put(key, requesting);
  }

  /** 获取指定权限组最后一次申请的时间戳 */
  private static long getLastRequestTime(String key) {
    Long t = lastRequestTime.get(key);
    return t == null ? 0L : t;
  }

  /** 记录指定权限组最后一次申请的时间戳 */
  private static void setLastRequestTime(String key, long time) {
    lastRequestTime.put(key, time);
  }

  /**
   * 存储读写权限
   */
  public static String[] storagePermissions = {
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      Manifest.permission.READ_EXTERNAL_STORAGE
  };

  /**
   * 记录一次权限申请过程
   */
  private static class PendingRequest {
    final String[] permissions;
    final PermissionCallback callback;
    /**
     * 权限组 hash
     */
    final String key;
    /**
     * 引导用户去设置页时的提示文本
     */
    final String rationale;
    /**
     * 申请发起时的 Activity，用弱引用防泄漏
     */
    final WeakReference<Activity> activityRef;

    PendingRequest(String[] permissions, PermissionCallback callback, String key, String rationale, Activity activity) {
      this.permissions = permissions;
      this.callback = callback;
      this.key = key;
      this.rationale = rationale;
      // A null activity gives a null reference, which the result handler treats like a collected
      // Activity and so shows no dialog.
      this.activityRef = activity != null ? new WeakReference<Activity>(activity) : null;
    }
  }
}
