/*
 * Runs work on the main thread. runOnUiThread executes inline when the caller is already on it and
 * posts otherwise, while post and postDelayed always queue. showToast goes through runOnUiThread
 * and uses the context held by AppInfo.
 */
package com.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** 主线程工具 */
public abstract class UiUtil {

    private static Handler mainHandler() {
        // A new Handler is made on each call, but all of them feed the main looper's single queue,
        // so posted runnables keep their order.
        return new Handler(Looper.getMainLooper());
    }

    public static void showToast(final String msg, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppInfo.getContext(), msg, duration).show();
            }
        });
    }

    /** 已在主线程时立即执行，否则投递到主线程 */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    public static void post(Runnable runnable) {
        mainHandler().post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        mainHandler().postDelayed(runnable, delayMillis);
    }
}
