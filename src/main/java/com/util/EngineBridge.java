/*
 * Static entry points that the game's script layer calls to reach native code. init must run
 * first: it stores the application context that the clipboard and preference methods use, and
 * passes it on to AppInfo. Commands travel through observables looked up in ObservableHub. Plain
 * URIs are queued and flushed on CommandObservable. Commands with JSON parameters are decoded into
 * a CommandMessage and announced on CommandMapObservable. Avatar uploads hand the source code to
 * UploadAvatarObservable, and log uploads are forwarded to LogUploader.
 */
package com.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;

import com.util.observable.CommandMapObservable;
import com.util.observable.CommandObservable;
import com.util.observable.UploadAvatarObservable;

import hub.CommandMessage;
import hub.ObservableHub;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** 游戏 JS 调用原生的入口（类路径写入 localstorage 的 native_bridge_class_name） */
public class EngineBridge {

    private static Context context;

    /** 大厅游戏页在前台时为 true */
    public static boolean isCocosGamePage = false;

    public static void init(Context activity) {
        // Keeps the application context rather than the activity, so this static field does not
        // hold on to an activity after it is destroyed.
        context = activity.getApplicationContext();
        AppInfo.init(context);
    }

    public static void copyText(String text) {
        ClipboardManager clipboard =
                (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces whatever is on the clipboard; "text" is only the clip's label, not its content.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static String getPackageName() {
        return AppInfo.getPackageName();
    }

    public static String getChannel() {
        return AppPrefs.getChannel(context);
    }

    public static String getStringFromPreference(String key) {
        return AppPrefs.getString(context, key);
    }

    public static void saveStringToPreference(String key, String value) {
        AppPrefs.putString(context, key, value);
    }

    /** 发送 gamecity:// 命令 */
    public static void sendCommand(String uri) {
        CommandObservable observable = (CommandObservable) ObservableHub.getInstance()
                .getObservable(CommandObservable.class);
        // The command is queued first, then flush delivers it to the observers on this thread,
        // together with any commands other threads queued before the flush.
        observable.sendCommand(uri);
        observable.flush();
    }

    /** 发送带 JSON 参数的命令 */
    public static void sendCommandWithParams(String uri, String jsonParams) {
        CommandMessage message = new CommandMessage();
        message.uri = uri;
        // Each top-level JSON key becomes one params entry; nested objects and arrays stay as
        // JSONObject or JSONArray values.
        message.params = new HashMap<>();
        try {
            JSONObject json = new JSONObject(jsonParams);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                message.params.put(key, json.get(key));
            }
        } catch (JSONException e) {
            Log.e("EngineBridge", "bad command params: " + jsonParams, e);
            // Malformed JSON drops the whole command, so CommandMapObservable is not notified at
            // all.
            return;
        }
        CommandMapObservable observable = (CommandMapObservable) ObservableHub.getInstance()
                .getObservable(CommandMapObservable.class);
        observable.setCommand(message);
        observable.notifyCommand();
    }

    /** 上传头像：0-图片库，1-摄像头 */
    public static void uploadAvatar(int source) {
        ((UploadAvatarObservable) ObservableHub.getInstance()
                .getObservable(UploadAvatarObservable.class)).upload(source);
    }

    public static void uploadLog(String bucket, String text) {
        LogUploader.getInstance().uploadLog(bucket, text);
    }

    public static void uploadLogFiles(String bucket, String callbackId) {
        LogUploader.getInstance().uploadLogFiles(bucket, callbackId);
    }
}
