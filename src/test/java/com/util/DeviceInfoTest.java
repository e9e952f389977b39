/*
 * Robolectric tests of DeviceInfo and the debug tracker. The device id survives a relaunch and
 * appears in the JSON alongside channel, package and version fields. The id is taken from a cache
 * file, then prefs, then the Wi-Fi MAC, then ANDROID_ID, else a random 36-character string, and it
 * is written back to both the file and prefs. DeviceDebugTracker writes device params and DNS
 * lookups as JSON into the runtime log. Tests that launch the hall activity have it closed in
 * tearDown.
 */
package com.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.util.furtive.DeviceDebugTracker;

import diagnostics.DeviceParamsProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.List;

import testing.Hall;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<?> hall;

    @After
    public void tearDown() {
        // In the id-order test hall is never launched, so it is still null here.
        Hall.close(hall);
    }

    @Test
    public void launchKeepsIdAcrossRunsAndJsonCarriesAppInfo() throws Exception {
        hall = Hall.launch();
        // Clearing the cached aid makes init restore it from storage, so the equality below shows
        // that the id persists across runs.
        String id = DeviceInfo.getAid();
        DeviceInfo.aid = "";
        DeviceInfo.init(context);

        JSONObject json = DeviceInfo.toJson();
        assertEquals(id, json.getString("aid"));
        assertEquals("official", json.getString("chn"));
        assertEquals("com.gpvj5s.kkcea", json.getString("pkg"));
        assertEquals("com.gamecity.app", json.getString("rpkg"));
        assertEquals("1.0", json.getString("cvn"));
        assertEquals(1, json.getInt("cvc"));
    }

    /**
     * Seeds the id file and the device-id pref, runs init, and checks that the chosen id was
     * written back to both stores before returning it.
     */
    private String init(String stored, String pref) {
        // This is the id cache file; deleting it first means a call starts with no stored id
        // unless one is passed in.
        File file = new File(context.getCacheDir(), ".data/.data/.default/.device_info");
        file.delete();
        if (stored != null) {
            FileUtil.writeText(file, stored);
        }
        AppPrefs.setDeviceId(context, pref);
        DeviceInfo.init(context);
        assertEquals(DeviceInfo.getAid(), FileUtil.readText(file));
        assertEquals(DeviceInfo.getAid(), AppPrefs.getDeviceId(context));
        return DeviceInfo.getAid();
    }

    /**
     * Fakes the Wi-Fi MAC and ANDROID_ID that init may fall back on.
     */
    private void device(String mac, String androidId) {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress(mac);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    @Test
    public void idComesFromStoredFileThenPrefsThenMacThenAndroidIdElseRandom() {
        // A multicast MAC, an ANDROID_ID with invalid characters and a 02:00:00:00:00:00 pref are
        // all passed over, so a random 36-character id results.
        device("01:00:5e:00:00:01", "bad id!");
        assertTrue(init(null, "02:00:00:00:00:00").matches("[A-Za-z0-9]{36}"));
        // With only ANDROID_ID usable, it becomes the id. Next, a unicast MAC beats it, a
        // non-empty pref beats the MAC, and a stored file beats everything.
        device("01:00:5e:00:00:01", "9774d56d682e549c");
        assertEquals("9774d56d682e549c", init(null, ""));
        device("a4:5e:60:e8:12:34", "9774d56d682e549c");
        assertEquals("a4:5e:60:e8:12:34", init(null, ""));
        assertEquals("pref-id-0001", init(null, "pref-id-0001"));
        assertEquals("file-id-0001", init("file-id-0001", "pref-id-0001"));
    }

    /**
     * Concatenates every runtime log file so a search finds lines wherever sharding put them.
     */
    private static String runtimeLog() {
        StringBuilder log = new StringBuilder();
        for (File file : LogFileManager.getInstance().listRuntimeFiles()) {
            log.append(FileUtil.readText(file));
        }
        return log.toString();
    }

    @Test
    public void debugTrackerLogsDeviceParamsAndResolvedHosts() throws Exception {
        hall = Hall.launch();
        // Rebinds LogFileManager before the tracker writes, so its output lands in this test's
        // files.
        LogUploadTest.freshLogs();
        // Waits until the tracker has logged under its tag before feeding it a DNS record.
        Hall.await(() -> !ShadowLog.getLogsForTag("DeviceDebugTracker").isEmpty());
        DeviceDebugTracker.getInstance().collectLocalDnsRecord("cfg", List.of("localhost"),
                List.of(), List.of("nowhere.invalid"), null, null, null);
        String tag = "device debug info: ";
        Hall.await(() -> runtimeLog().contains(tag));
        String log = runtimeLog();
        // JSONTokener reads one JSON value starting right after the tag and stops at its end, so
        // any later log text is ignored.
        JSONObject info = new JSONObject(new JSONTokener(log.substring(log.indexOf(tag) + tag.length())));

        JSONObject params = info.getJSONObject("deviceParams");
        assertEquals(new JSONArray(DeviceParamsProvider.getIps()).toString(), params.get("ips").toString());
        assertEquals(4, params.getInt("dnsPriority"));
        assertEquals("com.gamecity.app", params.getString("bizName"));
        JSONObject dns = info.getJSONObject("localDnsRecord");
        assertEquals("{\"localhost\":[\"127.0.0.1\"]}", dns.get("head").toString());
        assertEquals("{\"nowhere.invalid\":[]}", dns.get("config").toString());
        assertEquals("{}", dns.get("headV6").toString());
    }
}
