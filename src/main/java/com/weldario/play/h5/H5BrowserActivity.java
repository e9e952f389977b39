/*
 * Hosts an H5 game page in a full-screen WebView whose address, scene type, request code and
 * float-window flag come from the launching intent. onCreate configures the WebView and attaches
 * H5WebClient, the chrome client, a download listener and a JavaScriptUtil bridge registered as
 * "abc", then loads the url. Pages on the same host as that url get device info injected at page
 * start and are reported as trusted to the bridge. Leaving is signalled through CommandObservable:
 * back actions send on_h5_back with the request code, while any other close sends on_close_webview
 * from onDestroy. The scene type picks the orientation applied on each resume, and file picks
 * round-trip through startActivityForResult with request code 100.
 */
package com.weldario.play.h5;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.gpvj5s.kkcea.R;
import com.util.DeviceInfo;
import com.util.observable.CommandObservable;
import permission.PermissionManager;
import web.WebHelper;
import hub.ObservableHub;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

public class H5BrowserActivity extends Activity {
    @SuppressLint({"WebViewApiAvailability", "NewApi"})
    private WebView webView;
    /**
     * Address loaded in onCreate; its host is the reference that isTrustedUrl compares every later
     * page against.
     */
    private String url;

    private WebHelper webHelper;

    /**
     * Time in milliseconds of the last back press that showed the exit toast; it starts at 0, so
     * the first press always shows the toast.
     */
    private long lastBackPressTime;

    private View backButton;
    private View backGameButton;
    private View rlContainer;

    private ActionMenu menu;
    /**
     * Read from the "floatWindow" extra; when true, the floating menu is shown and content is not
     * fitted inside the system bars.
     */
    private Boolean floatWindow = false;
    /**
     * Set by notifyBack so that onDestroy skips on_close_webview once a back command has been
     * attempted.
     */
    private Boolean navigatedBack = false;

    @Retention(RetentionPolicy.SOURCE)
    public  @interface SceneType {}
    /**
     * Intent text "1" maps to MODE_TABLET, "0" to MODE_MOBILE and anything else to MODE_AUTOMATIC;
     * onResume turns these into portrait, sensor landscape and unspecified orientation
     * respectively.
     */
    private static final int MODE_TABLET     = 1;
    private static final int MODE_MOBILE     = 0;
    private static final int MODE_AUTOMATIC  = 2;
    private int sceneType;
    /**
     * Request code echoed back in on_h5_back; after onCreate it is never null, because a missing
     * extra becomes an empty string.
     */
    private String code;

    /**
     * Sends each download the WebView reports to WebHelper; the null check matters because
     * onDestroy sets webHelper to null.
     */
    private final DownloadListener downloadListener = (downloadUrl, userAgent, contentDisposition, mimetype, contentLength) -> {
        Log.d("H5BrowserActivity", "onDownloadStart: url=" + downloadUrl);
        if (webHelper != null) {
            webHelper.download(downloadUrl);
        }
    };

    /**
     * Builds the bridge object exposed to page script. Its callbacks map page requests onto
     * activity actions: close finishes the activity, open, download and handle-url go to
     * WebHelper, and show or hide toggle the back-to-game button. isTrustedPage is decided by the
     * current page's host, and the game lifecycle callbacks do nothing.
     */
    private JavaScriptUtil createJavaScriptUtil() {
        JavaScriptUtil jsu = new JavaScriptUtil(this);
        jsu.setScriptCallBack(new JavaScriptUtil.ScriptCallback() {
            @Override
            public void onCloseWebView() {
                finish();
            }

            @Override
            public void onPageReady() {

            }

            @Override
            public void onOpenUrl(String url) {
                if (webHelper != null) {
                    webHelper.openUrl(url);
                }
            }

            @Override
            public void onDownload(String url) {
                if (webHelper != null) {
                    webHelper.download(url);
                }
            }

            @Override
            public void onGameStart() {

            }

            @Override
            public void onGameOver() {

            }

            @Override
            public void onHandleUrl(String url) {
                if (webHelper != null) {
                    webHelper.handleUrl(url);
                }
            }

            @Override
            public void onHideBackButton() {
                // The back-to-game button starts invisible in onCreate and becomes visible only
                // when the page asks for it.
                if (backGameButton != null) {
                    backGameButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onGamePause() {
                
            }

            @Override
            public void onShowBackButton() {
                if (backGameButton != null) {
                    backGameButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onGameResume() {

            }

            @Override
            public void onGameReload() {

            }

            @Override
            public boolean isTrustedPage() {
                // Checks the page currently shown, not the first one loaded, so navigating to
                // another host turns trust off.
                return webView != null && isTrustedUrl(webView.getUrl());
            }
        });

        return jsu;
    }

    /**
     * Immersive sticky mode hides the status and navigation bars, lets a swipe bring them back
     * briefly, and lays content out behind them.
     */
    private void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** Only pages on the host of the URL the game opened get the bridge and the device info. */
    private boolean isTrustedUrl(String pageUrl) {
        // A null url or pageUrl is never trusted, and TextUtils.equals treats two null hosts as
        // equal. Pages differing only in path or query match, while a different subdomain does
        // not.
        return url != null && pageUrl != null
                && TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(pageUrl).getHost());
    }

    /**
     * Adds bridge_version 1 to the device info JSON, then runs a script that passes it to
     * window.__setNativeInfo if the page has defined that function. Otherwise the script stores it
     * in window.__NATIVE_INFO__. Since this runs at page start, the setter may not exist yet, and
     * the global keeps the data available either way.
     */
    private void injectNativeInfo(WebView view) {
        JSONObject info = DeviceInfo.toJson();
        try {
            info.put("bridge_version", 1);
        } catch (JSONException e) {
            Log.e("H5BrowserActivity", "injectNativeInfo: build json failed", e);
            // If the version field cannot be added, nothing is injected into the page.
            return;
        }
        String js = "(function(){var d=" + info.toString() +
                ";if(window.__setNativeInfo){window.__setNativeInfo(d);}else{window.__NATIVE_INFO__=d;}})();";
        Log.d("H5BrowserActivity", "injectNativeInfo: " + info);
        view.evaluateJavascript(js, null);
    }

    private void notifyBack() {
        navigatedBack = true;
        CommandObservable commandObservable = (CommandObservable) ObservableHub.getInstance()
                .getObservable(CommandObservable.class);
        if (commandObservable != null) {
            commandObservable.sendCommand("gamecity://on_h5_back?requestCode=" +
                    code);
            commandObservable.flush();
        }
    }


    /**
     * Reached from onDestroy only when notifyBack has not run, so the host also hears about closes
     * by menu, bridge, renderer crash or script window close.
     */
    private void notifyWebViewClosed() {
        CommandObservable commandObservable = (CommandObservable) ObservableHub.getInstance()
                .getObservable(CommandObservable.class);
        if (commandObservable != null) {
            Log.d("H5BrowserActivity", "on_close_webview");
            commandObservable.sendCommand("gamecity://on_close_webview");
            commandObservable.flush();
        }
    }

    /**
     * Works on the first child of the content frame, the root that setContentView inflated, so it
     * must run after setContentView; with no child it does nothing.
     */
    private void setContentFitsSystemWindows(boolean fitsSystemWindows) {
        ViewGroup contentFrame = findViewById(android.R.id.content);
        if (contentFrame.getChildCount() > 0) {
            View contentView = contentFrame.getChildAt(0);
            contentView.setFitsSystemWindows(fitsSystemWindows);
        }
    }

    /**
     * Menu reload and close map to WebView reload and finish. Sizing is posted to the WebView's
     * queue because the WebView has no width or height during onCreate, before layout.
     */
    private void setupFloatMenu() {
        menu = new ActionMenu(this);
        menu.setMenuListener(new ActionMenu.MenuListener() {
            @Override
            public void onReload() {
                if (webView != null) {
                    webView.reload();
                }
            }

            @Override
            public void onClose() {
                finish();
            }
        });
        webView.post(new Runnable() {
            @Override
            public void run() {
                menu.setSize(webView.getWidth(), webView.getHeight());
                menu.show(H5BrowserActivity.this);
            }
        });
    }

    @Override
    public Intent getIntent() {
        return super.getIntent();
    }

    /**
     * Detaches the "abc" bridge and blanks the page before dropping the reference; once webView is
     * null, later calls do nothing.
     */
    public void releaseWebView() {
        if (webView != null) {
            webView.removeJavascriptInterface("abc");
            webView.loadUrl("about:blank");
            webView = null;
        }
    }


    /**
     * Logs load events, hides the loading container once a page finishes, injects device info into
     * trusted pages, finishes on renderer death and hands non-http links to other apps.
     */
    private class H5WebClient extends WebViewClient {

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            Log.d("H5BrowserActivity", "onLoadResource url: " + url);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            Log.d("H5BrowserActivity", "onPageCommitVisible url: " + url);
        }

        @SuppressLint("NewApi")
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Log.e("H5BrowserActivity", "onReceivedError: " + error.toString());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d("H5BrowserActivity", "onPageFinished: " + url);

            // Nothing in this class makes the loading container visible again, so it stays hidden
            // after the first finished page.
            rlContainer.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d("H5BrowserActivity", "onPageStarted: " + url);
            // Injection happens on every page start, so each navigation within the trusted host
            // gets fresh info, and pages on other hosts get none.
            if (isTrustedUrl(url)) {
                injectNativeInfo(view);
            }
        }

        @SuppressLint("NewApi")
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Only this activity's WebView triggers finish; returning true reports the crash as
            // handled, so the app process survives.
            if (webView == view) {
                Log.e("H5BrowserActivity", "onRenderProcessGone, crash = " + detail.toString());

                finish();
                return true;
            }

            return super.onRenderProcessGone(view, detail);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 注意启动外部应用可能有风险，这里需要根据实际业务和安全需要做处理
            if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Non-http links return true whether or not an app took them, so the WebView never
                // tries to load such a scheme itself.
                return true;
            }
            Log.d("H5BrowserActivity", "shouldOverrideUrlLoading: " + url);

            // http and https addresses load in this WebView.
            return false;
        }
    }

    /**
     * Pending callback from onShowFileChooser, answered in onActivityResult. It is a raw type so
     * it can carry either a Uri array or a single Uri.
     */
    private ValueCallback filePathCallback;

    /**
     * A script closing the page window finishes the activity; progress and title changes are only
     * logged.
     */
    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            Log.d("H5BrowserActivity", "onCloseWindow");
            finish();
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            Log.d("H5BrowserActivity", "onProgressChanged newProgress: " + newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            Log.d("H5BrowserActivity", "onReceivedTitle title: " + title);
        }

        @Override
        public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback, final FileChooserParams fileChooserParams) {
            // Stored before the picker starts so onActivityResult can answer it.
            H5BrowserActivity.this.filePathCallback = filePathCallback;

            try {
                // 可以选择所有文件
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");

                intent.putExtra(Intent.EXTRA_MIME_TYPES, fileChooserParams.getAcceptTypes());
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(intent, 100);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getBaseContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                // Returning false tells the WebView this code will not invoke the callback, so
                // default handling applies.
                return false;
            }
            return true;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code shows an upload-failure toast and leaves the pending callback
        // untouched.
        if (requestCode != 100) {
            Toast.makeText(getBaseContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
            return;
        }

        if (null == filePathCallback) {
            return;
        }

        // A cancel or an empty result answers with null, which releases the page's file input.
        if (data == null || resultCode != Activity.RESULT_OK) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri[] results = null;

            ClipData dataClip = data.getClipData();

            // A single pick arrives as the data URI and is parsed by the framework helper.
            // Multiple picks arrive only in ClipData, so three files give a three-element array.
            // If neither is present, the page receives null.
            if (!TextUtils.isEmpty(data.getDataString())) {
                results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            } else if (dataClip != null) {
                results = new Uri[dataClip.getItemCount()];
                for (int i = 0; i < dataClip.getItemCount(); i++) {
                    ClipData.Item item = dataClip.getItemAt(i);
                    results[i] = item.getUri();
                }
            }

            filePathCallback.onReceiveValue(results);
        } else {
            // Older platforms get a single Uri, not an array.
            Uri  uri = data.getData();
            filePathCallback.onReceiveValue(uri);

            filePathCallback = null;
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();

        if (null != intent) {
            String strSceneType = intent.getStringExtra("sceneType");
            if(strSceneType.equals("1")){
                sceneType = MODE_TABLET;
            }else if(strSceneType.equals("0")){
                sceneType = MODE_MOBILE;
            }else{
                sceneType = MODE_AUTOMATIC;
            }
            // setTheme runs before setContentView, which it must do for the theme to apply to the
            // inflated layout.
            if(sceneType == MODE_TABLET){
                setTheme(R.style.AppThemeNoTitleBar);
            }
            code = intent.getStringExtra("code");
            Log.d("H5BrowserActivity","code:"+code);
            floatWindow = intent.getBooleanExtra("floatWindow",false);
        }
        if(code == null){
            code = "";
        }
        Log.d("H5BrowserActivity","requestCodeSuccess:"+code);
        hideSystemUi();

        setContentView(R.layout.h5_browser_activity_layout);
        webView = findViewById(R.id.web_view);
        
        // WebHelper is bound to the WebView that download and bridge url requests act on.
        webHelper = new WebHelper(this, webView);
        
        rlContainer = findViewById(R.id.rlContainer);

        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyBack();
                finish();
            }
        });

        backGameButton = findViewById(R.id.btn_back_game);
        backGameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyBack();
                finish();
            }
        });
        backGameButton.setVisibility(View.INVISIBLE);

        if(floatWindow) {
            setupFloatMenu();
        }
        // A float window draws content under the system bars; otherwise content is fitted inside
        // them.
        setContentFitsSystemWindows(!floatWindow);

        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAppCachePath(getApplication().getCacheDir().getAbsolutePath());
        webView.getSettings().setDatabaseEnabled(true);
        webView.setWebChromeClient(chromeClient);
        webView.setDownloadListener(downloadListener);

        webView.setWebViewClient(new H5WebClient());
        JavaScriptUtil jsu = createJavaScriptUtil();
        // The bridge is registered before the first loadUrl, so the initial page already sees it.
        webView.addJavascriptInterface(jsu, "abc");

        if (null != intent) {
            url = intent.getStringExtra("url");
            Log.d("H5BrowserActivity", "url: " + url);

            webView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // on_close_webview goes out only when no back action ran, and it is sent before the bridge
        // and page are torn down and WebHelper is released.
        if(!navigatedBack) {
            notifyWebViewClosed();
        }
        releaseWebView();
        if (webHelper != null){
            webHelper.release();
            webHelper = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Two presses within 2000 ms exit. The first shows the toast and records the time, and
            // a second inside the window notifies back and finishes. For example, presses at t and
            // t+1500 exit, but presses at t and t+2500 only show the toast again.
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                Toast.makeText(this, "再按一次退出游戏", Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                notifyBack();
                finish();
            }

            // Back is consumed in both branches, so the WebView's own history is never walked.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();

        webView.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwards the result so PermissionManager can match it to its own requests.
        PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @SuppressLint({"WebViewApiAvailability", "NewApi"})
    @Override
    protected void onResume() {
        super.onResume();

        // The orientation is requested only when it differs from the current request, so a plain
        // resume does not ask for a change again.
        switch (sceneType){
            case MODE_MOBILE:
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                break;
            case MODE_TABLET:
                if (getRequestedOrientation()!= ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            default:
                if (getRequestedOrientation()!= ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
                break;
        }
        // Pairs with webView.onPause in onPause.
        webView.onResume();
    }
}
