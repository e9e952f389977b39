/*
 * Static lookups for the application context, channel, package names and device id. getContext
 * returns a value only after init has stored one, and EngineBridge.init is what calls init. The
 * methods that take a Context argument do not depend on init.
 */
package com.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/** 应用信息：上下文、渠道、包名、设备号 */
public abstract class AppInfo {

    private static Context context;

    static void init(Context appContext) {
        context = appContext;
    }

    public static Context getContext() {
        return context;
    }

    /** 渠道号：清单中 meta-data "channel" 的值 */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle, a missing "channel" key and an unresolvable package all
            // give the empty string.
            return info.metaData == null ? "" : info.metaData.getString("channel", "");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** 大厅资源所在的包名 */
    public static String getPackageName() {
        // Taken from the Java package of the class, not from any Context, so it can differ from
        // getRealPackageName when the installed application id is not that package.
        return com.gpvj5s.kkcea.R.class.getPackage().getName();
    }

    /** 安装包的实际包名 */
    public static String getRealPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getDeviceId(Context context) {
        return AppPrefs.getDeviceId(context);
    }
}
