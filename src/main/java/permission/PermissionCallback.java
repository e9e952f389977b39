/*
 * Receives which permissions a request granted or denied.
 */
package permission;

/** 权限回调接口 */
public interface PermissionCallback {
  void onGranted(String[] permissions);

  void onDenied(String[] permissions);
}
