package com.weldario.play.h5;

import static android.content.pm.ActivityInfo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ClipData;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.gpvj5s.kkcea.R;
import com.util.DeviceInfo;
import com.util.EngineBridge;
import com.weldario.play.HomeActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import testing.Hall;

@RunWith(RobolectricTestRunner.class)
public class H5BrowserActivityTest {

    /**
     * Launched on the first open and kept for the whole test, while page is replaced by each open.
     */
    private ActivityController<HomeActivity> home;
    private ActivityController<H5BrowserActivity> page;
    private WebView webView;
    private ShadowWebView web;

    @After
    public void tearDown() {
        Hall.close(page);
        Hall.close(home);
    }

    /** The game opens the page: gamecity://h5 with the pgg* parameters HomeActivity turns into extras. */
    private H5BrowserActivity open(String type, String floatWindow) {
        // Closes any earlier page so that each open works on a single fresh activity.
        Hall.close(page);
        if (home == null) {
            home = Hall.launch();
        }
        // The parameters after url set pggType for the scene, pggCode, which comes back to the
        // game as "86" in onH5Back, and pggFloatWindow, which shows the menu when 1; only x=1
        // remains in the loaded URL.
        EngineBridge.sendCommand("gamecity://h5?url=http://game.test/play?x=1&pggType=" + type
                + "&pggCode=86&pggFloatWindow=" + floatWindow);
        page = Robolectric.buildActivity(H5BrowserActivity.class,
                shadowOf(home.get()).getNextStartedActivity()).setup();
        webView = page.get().findViewById(R.id.web_view);
        web = shadowOf(webView);
        // Runs work posted to the main looper during setup before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return page.get();
    }

    private static List<View> views(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views by their displayed text anywhere under the decor view, which is how the
        // menu entries are found.
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    @Test
    public void gameOpensPageThatLoadsUrlAndGetsNativeInfoOnPageStart() throws Exception {
        H5BrowserActivity a = open("2", "0");
        assertEquals("http://game.test/play?x=1", web.getLastLoadedUrl());
        // With pggFloatWindow 0 there is no refresh entry.
        assertTrue(views(a, "刷新").isEmpty());

        web.getWebViewClient().onPageStarted(webView, "http://game.test/play?x=1", null);
        String js = web.getLastEvaluatedJavascript();
        assertTrue(js, js.contains("window.__NATIVE_INFO__=d"));
        // Takes the JSON literal between "var d=" and ";if(" in the injected script; the 6 added
        // is the length of "var d=".
        JSONObject info = new JSONObject(js.substring(js.indexOf("var d=") + 6, js.indexOf(";if(")));
        assertEquals(1, info.getInt("bridge_version"));
        assertEquals(DeviceInfo.getAid(), info.getString("aid"));
    }

    @Test
    public void pageAbcObjectDrivesBackButtonUrlsDownloadAndClose() {
        H5BrowserActivity a = open("2", "0");
        JavaScriptUtil abc = (JavaScriptUtil) web.getJavascriptInterface("abc");
        View back = a.findViewById(R.id.btn_back_game);
        assertEquals(View.INVISIBLE, back.getVisibility());
        abc.showBackButton();
        assertEquals(View.VISIBLE, back.getVisibility());
        abc.hideBackButton();
        assertEquals(View.INVISIBLE, back.getVisibility());

        abc.handleUrl("https://game.test/next");
        assertEquals("https://game.test/next", web.getLastLoadedUrl());
        // Non-http schemes are handed to another activity instead of being loaded in the WebView.
        abc.handleUrl("weixin://pay");
        assertEquals("weixin://pay", shadowOf(a).getNextStartedActivity().getDataString());
        abc.openUrl("https://shop.test/");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://shop.test/", view.getDataString());

        // Only the downloading toast is checked.
        abc.download("https://files.test/f.zip");
        assertEquals("正在下载...", ShadowToast.getTextOfLatestToast());

        abc.closeWebView();
        assertTrue(a.isFinishing());
    }

    @Test
    public void floatWindowMenuReloadsAndCloses() {
        H5BrowserActivity a = open("2", "1");
        views(a, "刷新").get(0).performClick();
        assertEquals(1, web.getReloadInvocations());
        assertFalse(a.isFinishing());
        views(a, "关闭").get(0).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void backKeyTwiceWithinTwoSecondsFinishes() {
        H5BrowserActivity a = open("2", "0");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press is consumed and only shows the exit toast; a second press within two
        // seconds finishes the page.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出游戏", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(a.isFinishing());
    }

    @Test
    public void sceneTypeSetsOrientationAndTheme() {
        // Type 0 gives sensor landscape, type 1 portrait with the no-title-bar theme, and the
        // unknown type 7 leaves the orientation unspecified.
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, open("0", "0").getRequestedOrientation());
        assertNotEquals(R.style.AppThemeNoTitleBar, page.get().getThemeResId());
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, open("1", "0").getRequestedOrientation());
        assertEquals(R.style.AppThemeNoTitleBar, page.get().getThemeResId());
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, open("7", "0").getRequestedOrientation());
    }

    @Test
    public void fileChooserHandsPickedDocumentOrNullToPage() {
        H5BrowserActivity a = open("2", "0");
        List<Uri[]> got = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        Uri doc = Uri.parse("content://docs/7");
        // Runs the chooser twice: RESULT_OK hands the clip data URI to the page, and
        // RESULT_CANCELED hands null, so got ends up with two entries in that order.
        for (int result : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            assertTrue(web.getWebChromeClient().onShowFileChooser(webView, got::add, params));
            ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
            assertArrayEquals(new String[] {"image/*"},
                    pick.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
            Intent picked = new Intent();
            picked.setClipData(ClipData.newRawUri(null, doc));
            shadowOf(a).receiveResult(pick.intent, result, picked);
        }
        assertArrayEquals(new Uri[] {doc}, got.get(0));
        assertNull(got.get(1));
    }

    @Test
    public void backButtonTellsGameOnH5BackAndPageCloseOnCloseWebview() {
        // Each page is destroyed before the test waits for the game's callback.
        open("2", "0").findViewById(R.id.btn_back).performClick();
        page.pause().stop().destroy();
        page = null;
        assertEquals("cc.onH5Back(\"86\")", Hall.awaitJs("cc.onH5Back("));
        open("2", "0");
        ((JavaScriptUtil) web.getJavascriptInterface("abc")).closeWebView();
        page.pause().stop().destroy();
        page = null;
        Hall.awaitJs("cc.onCloseWebview(");
        // Exactly one call of each kind, in order: the back button produced only onH5Back, and
        // closeWebView produced only onCloseWebview.
        assertEquals(List.of("cc.onH5Back(\"86\")", "cc.onCloseWebview()"), Hall.js().stream()
                .filter(js -> js.startsWith("cc.onH5Back(") || js.startsWith("cc.onCloseWebview(")).toList());
    }

    @Test
    public void pageOnAnotherHostGetsNeitherBridgeNorNativeInfo() {
        H5BrowserActivity a = open("2", "0");
        JavaScriptUtil abc = (JavaScriptUtil) web.getJavascriptInterface("abc");
        // Once the WebView is on other.test, page start evaluates no script and closeWebView on
        // the old abc object no longer finishes the page.
        webView.loadUrl("http://other.test/play");
        web.getWebViewClient().onPageStarted(webView, "http://other.test/play", null);
        assertNull(web.getLastEvaluatedJavascript());
        abc.closeWebView();
        assertFalse(a.isFinishing());
    }
}
