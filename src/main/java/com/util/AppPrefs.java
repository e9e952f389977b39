/*
 * Typed getters and setters over one private SharedPreferences file named "app_prefs". Every key,
 * such as "channel", "device_id" and "_version_name", lives in that one namespace, so keys must
 * stay distinct across callers. Writes use apply(), which updates the in-memory copy at once and
 * writes to disk in the background, so a read right after a put already sees the new value.
 */
package com.util;

import android.content.Context;
import android.content.SharedPreferences;

/** 应用设置，保存在 SharedPreferences */
public abstract class AppPrefs {

    /**
     * Looked up on every call instead of cached; Context.getSharedPreferences hands back the same
     * instance for the same name, so all methods share one view of the data.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        // A missing key reads as the empty string, so callers cannot tell an unset value from one
        // stored as empty.
        return prefs(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static String getChannel(Context context) {
        return getString(context, "channel");
    }

    public static void setChannel(Context context, String channel) {
        putString(context, "channel", channel);
    }

    public static String getAppName(Context context) {
        return getString(context, "app_name");
    }

    public static void setAppName(Context context, String appName) {
        putString(context, "app_name", appName);
    }

    public static int getVersionCode(Context context) {
        // Reads as 0 until setVersionCode has stored a value.
        return prefs(context).getInt("version_code", 0);
    }

    public static void setVersionCode(Context context, int versionCode) {
        prefs(context).edit().putInt("version_code", versionCode).apply();
    }

    /** 游戏自己的版本名，由游戏写入 "_version_name" */
    public static String getVersionName(Context context) {
        return getString(context, "_version_name");
    }

    public static String getDeviceId(Context context) {
        return getString(context, "device_id");
    }

    public static void setDeviceId(Context context, String deviceId) {
        putString(context, "device_id", deviceId);
    }
}
