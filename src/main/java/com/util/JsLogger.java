/*
 * Sends every message to Logcat. Once AppInfo holds a context, it also appends the message with a
 * millisecond timestamp to the file managed by LogFileManager.
 */
package com.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 日志：输出到 Logcat，并写入运行日志文件 */
public abstract class JsLogger {

    public static void log(String msg) {
        Log.d("JsLogger", msg);
        // 应用上下文就绪前（引擎创建视图时）只写 Logcat
        if (AppInfo.getContext() != null) {
            // A new formatter is made on each call because SimpleDateFormat cannot be shared
            // safely between threads.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            LogFileManager.getInstance().write(time + " " + msg + "\n", false);
        }
    }
}
