/*
 * Collects device, locale, app and network facts into static fields and reports them. init must
 * run first: it settles a device id by trying a file under external storage or the cache dir, then
 * AppPrefs, then the Wi-Fi MAC, then the Android id, then a random 36-character string. It saves
 * the chosen id back to both the file and AppPrefs and fills the remaining fields. toJson and
 * getSummary only read those fields, while the other getters query system services on each call
 * and don't depend on init.
 */
package com.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public abstract class DeviceInfo {

    /**
     * Holds the id chosen by init; it stays empty until init runs, and toJson, describe and getAid
     * all read it.
     */
    public static String aid = "";
    public static String countryCode = "";
    public static String language = "";
    public static int sdkVersion = 0;
    public static String osVersion = "";
    public static String appVersion = "";
    public static int appVersionCode = -1;
    public static String channel = "";
    public static String packageName = "";
    public static String realPackageName = "";
    /**
     * Built once by describe at the end of init, so it reflects the fields as they were then;
     * later changes to the public fields don't update it.
     */
    private static String summary = "";

    /**
     * Builds a fresh object on each call from the static fields plus Build values; if a put
     * throws, the error is logged and the object is returned with whatever keys were already
     * added.
     */
    public static JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("platform", "android");
            json.put("aid", aid);
            json.put("code", countryCode);
            json.put("lan", language);
            json.put("svc", sdkVersion);
            json.put("svn", osVersion);
            json.put("cvn", appVersion);
            json.put("cvc", appVersionCode);
            json.put("chn", channel);
            json.put("pkg", packageName);
            json.put("rpkg", realPackageName);
            json.put("device", Build.DEVICE);
            json.put("model", Build.MODEL);
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("brand", Build.BRAND);
            json.put("hardware", Build.HARDWARE);
        } catch (Exception e) {
            Log.e("Device", "fail to build device info json", e);
        }

        return json;
    }

    /**
     * Produces bracketed key:value pairs with the same short keys toJson uses, for example
     * "[aid:abc],[code:US],...", ending in "[rpkg:...]" with no trailing comma.
     */
    private static String describe() {
        StringBuilder builder = new StringBuilder();

        builder.append("[aid:").append(aid).append("],")
                .append("[code:").append(countryCode).append("],")
                .append("[lan:").append(language).append("],");

        builder.append("[svc:").append(sdkVersion).append("],")
                .append("[svn:").append(osVersion).append("],");

        builder.append("[cvn:").append(appVersion).append("],").append("[cvc:").append(appVersionCode).append("],");

        builder.append("[chn:").append(channel).append("],");

        builder.append("[pkg:").append(packageName).append("],")
                .append("[rpkg:").append(realPackageName).append("]");

        return builder.toString();
    }

    /** Formats a byte count in megabytes; returns an empty string below one megabyte. */
    public static String formatMegabytes(long bytes) {
        String result = "";
        NumberFormat format = new DecimalFormat("0.00");
        // Integer division checks for at least one whole megabyte: 1572864 bytes passes and
        // formats as "1.50", while 500000 bytes divides to 0 and leaves the empty string.
        if (bytes / 1048576L >= 1L) {
            result = format.format((float) bytes / 1048576.0F);
        }

        return result;
    }

    private static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAid() {
        return aid;
    }

    /**
     * Builds root/.data/.data/.default/.device_info, where root is external storage when it is
     * mounted and the app cache dir otherwise; readStoredId and saveDeviceId both call this, so
     * they reach the same file only while the mount state is unchanged.
     */
    private static String getDeviceInfoPath(Context context) {
        StringBuilder builder = new StringBuilder();
        String separator = File.separator;
        builder.append(".data").append(separator)
                .append(".data").append(separator)
                .append(".default").append(separator)
                .append(".device_info");
        String relativePath = builder.toString();
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ?
                (Environment.getExternalStorageDirectory() + separator) + relativePath :
                (context.getCacheDir().getAbsolutePath() + separator) + relativePath;
    }

    public static String getSummary() {
        return summary;
    }

    public static String getMccCode(Context context) {
        String operator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
        // The operator string is MCC followed by MNC; for "310260" this returns "310", and any
        // value shorter than five characters yields "Unknown".
        return operator != null && operator.length() >= 5 ? operator.substring(0, 3) : "Unknown";
    }

    public static String getMncCode(Context context) {
        String operator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
        // Takes everything after the first three characters, so "310260" gives "260" and "31001"
        // gives "01".
        return operator != null && operator.length() >= 5 ? operator.substring(3) : "Unknown";
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Tries the wlan0 interface, then the sysfs address file, then WifiManager, and keeps the
     * first value isValidId accepts; if none passes, it returns the empty string rather than a
     * rejected value.
     */
    public static String getMacAddress(final Context context) {
        String mac = getMacFromNetworkInterface();
        if (!isValidId(mac)) {
            mac = readMacFromSysFile();
        }

        if (!isValidId(mac)) {
            mac = getWifiMacAddress(context);
        }

        if (!isValidId(mac)) {
            mac = "";
        }

        return mac;
    }

    public static String getWifiMacAddress(Context context) {
        String mac = "";

        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Any failure, including a null manager or null connection info, is swallowed and
            // leaves the empty string.
            mac = wifiManager.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
        }

        return mac;
    }

    public static String readMacFromSysFile() {
        String mac = "";
        RandomAccessFile file = null;

        try {
            file = new RandomAccessFile("/sys/class/net/wlan0/address", "r");
            // readLine returns null for an empty file, and isValidId treats null as invalid.
            mac = file.readLine();
        } catch (Exception e) {
        } finally {
            // Runs on both success and failure, so the file handle is released even when opening
            // or reading fails.
            IoUtils.closeQuietly(file);
        }

        return mac;
    }

    public static String getMacFromNetworkInterface() {
        String mac = "";
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the interface named wlan0 is considered, and the loop returns on the first
                // match, so no other interface is read.
                if (!nif.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    // A wlan0 without a hardware address ends the search with the empty string
                    // instead of looking further.
                    return "";
                }

                StringBuilder macBuilder = new StringBuilder();
                for (byte b : macBytes) {
                    // The formatter treats a negative byte as unsigned, so byte -1 becomes "ff:"
                    // rather than a sign-extended value.
                    macBuilder.append(String.format("%02x:", b));
                }
                if (macBuilder.length() > 0) {
                    // Drops the trailing colon left by the loop, turning "aa:bb:cc:" into
                    // "aa:bb:cc".
                    macBuilder.deleteCharAt(macBuilder.length() - 1);
                }
                return macBuilder.toString().toLowerCase();
            }
        } catch (Exception ignored) {
        }
        return mac;
    }

    /**
     * A kind of "total", or an empty one, selects total memory; any other value reports available
     * memory.
     */
    public static String getMemoryInfo(Context context, String kind) {
        if (TextUtils.isEmpty(kind)) {
            kind = "total";
        }

        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            if (activityManager == null) {
                // The "0.00" returned for a missing service or an exception differs from the empty
                // string that formatMegabytes returns below one megabyte.
                return "0.00";
            } else {
                activityManager.getMemoryInfo(info);
                return TextUtils.equals(kind, "total") ? formatMegabytes(info.totalMem) : formatMegabytes(info.availMem);
            }
        } catch (Exception e) {
            Log.e("Device", "fail to get memory info", e);
            return "0.00";
        }
    }

    public static String getOperatorName(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
    }

    public static String getNetworkType(Context context) {
        // Stays "0" when the manager is missing or there is no connected active network.
        String type = "0";
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                // Wi-Fi yields "1".
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    type = "1";
                } else {
                    // Subtypes are TelephonyManager network types: GPRS/EDGE/CDMA/1xRTT/iDEN and
                    // unknown values give "0", the 3G family gives "2", LTE gives "3" and NR gives
                    // "4". "0" is also returned when offline, so offline and 2G are
                    // indistinguishable.
                    switch (networkInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        default:
                            type = "0";
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            type = "2";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            type = "3";
                            break;
                        case TelephonyManager.NETWORK_TYPE_NR:
                            type = "4";
                    }
                }
            }
        }

        return type;
    }

    public static String getOsRelease() {
        return Build.VERSION.RELEASE;
    }

    public static String getVersionCodeString() {
        return String.valueOf(appVersionCode);
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static String getAppVersionName(Context context) {
        try {
            String pName = context.getPackageName();
            PackageManager pManager = context.getPackageManager();
            return pManager.getPackageInfo(pName, 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Must run before toJson, getSummary, getAid and the field getters return anything but their
     * defaults.
     */
    public static void init(Context context) {
        String id;

        // Try each id source in turn until one yields a usable id.
        id = readStoredId(context);
        if (!isValidId(id)) {
            id = AppPrefs.getDeviceId(context);
        }

        if (!isValidId(id)) {
            id = getMacAddress(context);
        }

        if (!isValidId(id)) {
            id = getAndroidId(context);
        }

        if (!isValidId(id)) {
            // Reached only when every stored and hardware source fails validation, so a new random
            // id appears only then, and it is persisted below for reuse.
            id = RandomStrings.generate(36);
        }

        // Writing to both stores lets the next init find the id in the file first, or in AppPrefs
        // if the file is gone or the storage root has changed.
        AppPrefs.setDeviceId(context, id);
        saveDeviceId(context, id);
        aid = id;

        countryCode = Locale.getDefault().getCountry();
        language = Locale.getDefault().getLanguage();
        sdkVersion = Build.VERSION.SDK_INT;
        osVersion = Build.VERSION.RELEASE;
        appVersion = getAppVersionName(context);
        appVersionCode = AppPrefs.getVersionCode(context);
        channel = AppInfo.getChannel(context);
        packageName = AppInfo.getPackageName();
        realPackageName = AppInfo.getRealPackageName(context);
        // Must stay last, because describe reads the fields assigned above.
        summary = describe();
    }

    /**
     * Rejects null, empty, the literal "02:00:00:00:00:00" and anything MacAddressValidator flags;
     * init applies this same test to every id source, not only to MAC addresses.
     */
    private static boolean isValidId(String id) {
        return !TextUtils.isEmpty(id)
                && !TextUtils.equals("02:00:00:00:00:00", id)
                && !MacAddressValidator.isInvalidMac(id)
                && !MacAddressValidator.isInvalidFormat(id);
    }

    private static String readStoredId(Context context) {
        // FileUtil.readText returns null when the file is missing or unreadable, and isValidId
        // rejects null.
        return FileUtil.readText(getDeviceInfoPath(context));
    }

    private static boolean saveDeviceId(Context context, String id) {
        // Refuses null or empty ids without touching the file.
        if (TextUtils.isEmpty(id)) {
            return false;
        }

        String filePath = getDeviceInfoPath(context);
        // writeText replaces the file's contents, creating any missing parent directories first.
        return FileUtil.writeText(filePath, id);
    }
}
