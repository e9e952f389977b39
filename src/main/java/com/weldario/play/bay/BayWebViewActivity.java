/*
 * Shows one web page in a portrait activity, taking the address from the launching intent's "url"
 * extra and loading it through openUrl. BayWebClient shows the progress view while a page loads
 * and hides it when the page finishes. It sends any non-http link to an external ACTION_VIEW
 * activity and then closes, and it finishes the activity when this WebView's renderer dies.
 * closeWebView is the shared exit path for the close button and the external-link handler: it
 * blanks the page, hides both overlays and finishes.
 */
package com.weldario.play.bay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.gpvj5s.kkcea.R;

public class BayWebViewActivity extends Activity {
    private WebView webView;
    private TextView titleText;
    private View closeButton;
    private View progressView;
    private View tipsView;
    private TextView tipsText;
    private View closeTipsButton;

    /**
     * Hides the tips overlay before loading, so a message left from an earlier page does not cover
     * the new one.
     */
    public void openUrl(String url) {
        tipsView.setVisibility(View.GONE);
        webView.loadUrl(url);
    }

    private class BayWebClient extends WebViewClient{

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressView.setVisibility(View.GONE);
        }

        @SuppressLint("NewApi")
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Only the renderer of this activity's own WebView ends the activity; a crash reported
            // for any other view falls through to the default handling.
            if (webView == view){
                Log.e("BayWebViewActivity", "onRenderProcessGone, crash = "+ detail.toString());

                // The WebView is dead and must not load anything more.
                finish();
                // Returning true tells the framework the crash was handled, so the app process is
                // not killed along with the renderer.
                return true;
            }

            return super.onRenderProcessGone(view, detail);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any non-empty address that does not begin with "http" leaves the WebView, e.g. a
            // "tel:" or "market:" link; "https" addresses also begin with "http" and stay inside.
            if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    // After a successful hand-off the activity closes, so the user lands in the
                    // other app rather than on this screen.
                    closeWebView();
                    return true;
                } catch (Exception e) {
                    // If no activity accepts the intent, returning false lets the WebView try to
                    // load the address itself.
                    return false;
                }
            }
            return false;
        }
    }

    private void closeWebView() {
        // Loading about:blank replaces the current page, so its scripts stop before the activity
        // finishes.
        webView.loadUrl("about:blank");
        progressView.setVisibility(View.GONE);
        tipsView.setVisibility(View.GONE);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation is set before super.onCreate so the window is created in portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_logic_bay_webview_active);

       webView = findViewById(R.id.web_view);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The app cache is capped at 8 * 1024 * 1024 = 8 MiB and kept in the application's cache
        // directory, set a few lines below.
        webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAppCachePath(getApplication().getCacheDir().getAbsolutePath());
        webView.getSettings().setDatabaseEnabled(true);
        webView.setWebViewClient(new BayWebClient());

        titleText = findViewById(R.id.title_text);

        closeButton = findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWebView();
            }
        });

        progressView = findViewById(R.id.progress_view);

        tipsView = findViewById(R.id.tips_view);
        tipsText = findViewById(R.id.tips_text_view);
        closeTipsButton = findViewById(R.id.btn_close_tips);
        closeTipsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsView.setVisibility(View.GONE);
            }
        });

        // The page address comes only from the "url" string extra of the launching intent.
        String url = getIntent().getStringExtra("url");
        openUrl(url);
    }
}
