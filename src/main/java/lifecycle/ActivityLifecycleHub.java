/*
 * A singleton to which an Activity forwards its lifecycle callbacks. Each method only writes one
 * line through JsLogger.log, made of "lifecycle: ", the event name and a few details. The hub
 * keeps no state of its own, so callbacks are logged in whatever order they arrive, and no call
 * depends on an earlier one.
 */
package lifecycle;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.util.JsLogger;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/** 大厅 Activity 的生命周期：每次回调记入运行日志，随日志上传 */
public class ActivityLifecycleHub {
    private static ActivityLifecycleHub instance;

    public static synchronized ActivityLifecycleHub getInstance() {
        if (instance == null) {
            instance = new ActivityLifecycleHub();
        }
        return instance;
    }

    private void record(String event) {
        JsLogger.log("lifecycle: " + event);
    }

    public void onCreate(Activity activity) {
        // Only the simple class name identifies the activity, for example "lifecycle: onCreate
        // HomeActivity".
        record("onCreate " + activity.getClass().getSimpleName());
    }

    public void onCreateView(Cocos2dxGLSurfaceView view, Activity activity) {
        record("onCreateView " + activity.getClass().getSimpleName());
    }

    public void onStart() {
        record("onStart");
    }

    public void onRestart() {
        record("onRestart");
    }

    public void onResume() {
        record("onResume");
    }

    public void onPause() {
        record("onPause");
    }

    public void onStop() {
        record("onStop");
    }

    public void onDestroy() {
        record("onDestroy");
    }

    public void onNewIntent(Intent intent) {
        // The intent is appended through its toString form.
        record("onNewIntent " + intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the two codes enter the line, for example "onActivityResult requestCode=3
        // resultCode=-1"; the data intent does not.
        record("onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
    }

    public void onBackPressed() {
        record("onBackPressed");
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Only the orientation value of the new configuration is recorded.
        record("onConfigurationChanged " + newConfig.orientation);
    }

    public void onSaveInstanceState(Bundle outState) {
        record("onSaveInstanceState");
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        record("onRestoreInstanceState");
    }
}
