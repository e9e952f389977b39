/*
 * Bridge object whose @JavascriptInterface methods a WebView page can call. Those calls arrive on
 * a WebView background thread, so each one is posted to the activity's UI thread. There, dispatch
 * reads the current callback and forwards the call only if a callback is set and isTrustedPage
 * returns true at that moment. Calls made while no callback is set are dropped, not queued.
 */
package com.weldario.play.h5;

import android.app.Activity;
import android.webkit.JavascriptInterface;

/** 页面中的 "abc" 对象：每个方法在 UI 线程上转给 ScriptCallback，只对它信任的页面 */
public class JavaScriptUtil {

    public interface ScriptCallback {
        void onCloseWebView();

        void onPageReady();

        void onOpenUrl(String url);

        void onDownload(String url);

        void onGameStart();

        void onGameOver();

        void onHandleUrl(String url);

        void onHideBackButton();

        void onGamePause();

        void onShowBackButton();

        void onGameResume();

        void onGameReload();

        /** Whether the page now shown may use this object. */
        boolean isTrustedPage();
    }

    /**
     * One forwarding action per bridge method, so every method shares the same thread hop and
     * trust check in dispatch.
     */
    private interface Call {
        void on(ScriptCallback callback);
    }

    private final Activity activity;
    /**
     * volatile so that a callback set on one thread is seen by the runnables dispatch posts.
     */
    private volatile ScriptCallback callback;

    public JavaScriptUtil(Activity activity) {
        this.activity = activity;
    }

    public void setScriptCallBack(ScriptCallback callback) {
        this.callback = callback;
    }

    private void dispatch(final Call call) {
        // The callback and the trust check are read inside the runnable, not when the script
        // called. If the page changes in between, the call is judged by the page shown when it
        // runs.
        activity.runOnUiThread(() -> {
            ScriptCallback cb = callback;
            if (cb != null && cb.isTrustedPage()) {
                call.on(cb);
            }
        });
    }

    @JavascriptInterface
    public void closeWebView() {
        dispatch(ScriptCallback::onCloseWebView);
    }

    @JavascriptInterface
    public void pageReady() {
        dispatch(ScriptCallback::onPageReady);
    }

    @JavascriptInterface
    public void openUrl(final String url) {
        dispatch(cb -> cb.onOpenUrl(url));
    }

    @JavascriptInterface
    public void download(final String url) {
        dispatch(cb -> cb.onDownload(url));
    }

    @JavascriptInterface
    public void gameStart() {
        dispatch(ScriptCallback::onGameStart);
    }

    @JavascriptInterface
    public void gameOver() {
        dispatch(ScriptCallback::onGameOver);
    }

    @JavascriptInterface
    public void handleUrl(final String url) {
        dispatch(cb -> cb.onHandleUrl(url));
    }

    @JavascriptInterface
    public void hideBackButton() {
        dispatch(ScriptCallback::onHideBackButton);
    }

    @JavascriptInterface
    public void gamePause() {
        dispatch(ScriptCallback::onGamePause);
    }

    @JavascriptInterface
    public void showBackButton() {
        dispatch(ScriptCallback::onShowBackButton);
    }

    @JavascriptInterface
    public void gameResume() {
        dispatch(ScriptCallback::onGameResume);
    }

    @JavascriptInterface
    public void gameReload() {
        dispatch(ScriptCallback::onGameReload);
    }
}
