package com.weldario.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gamecity.app.R;
import com.util.EngineBridge;
import com.weldario.play.bay.BayWebViewActivity;
import com.weldario.play.h5.H5BrowserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import stubs.GameServer;
import testing.Hall;

@RunWith(RobolectricTestRunner.class)
public class GameCommandsTest {

    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    private GameServer server;

    @Before
    public void setUp() {
        controller = Hall.launch();
        home = controller.get();
    }

    @After
    public void tearDown() {
        Hall.close(controller);
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Idling the main looper runs whatever the command queued there, so its effects can be checked
     * on return.
     */
    private static void command(String uri) {
        EngineBridge.sendCommand(uri);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts exact matches among the JS strings sent to the game so far.
     */
    private static long count(String js) {
        return Hall.js().stream().filter(js::equals).count();
    }

    /**
     * Pops the next intent started from home, or null when none was started.
     */
    private Intent nextStarted() {
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void quitGameNeedsSecondCallWithinTwoSeconds() {
        // The first quit only shows a toast. A second quit within 1.9 s fires onPreExit. After 2 s
        // more, a third quit shows a toast again (two toasts in total) without a second exit.
        command("gamecity://command?cmd=quit_game");
        assertEquals("再按一次退出游戏", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("cc.onPreExit()"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        command("gamecity://command?cmd=quit_game");
        assertEquals(1, count("cc.onPreExit()"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        command("gamecity://command?cmd=quit_game");
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(1, count("cc.onPreExit()"));
    }

    @Test
    public void networkChangesReachGameOnlyOnceWatched() {
        ConnectivityManager cm = home.getSystemService(ConnectivityManager.class);
        // Before start_watch_network, connectivity broadcasts send nothing to the game.
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Hall.js().isEmpty());

        command("gamecity://command?cmd=start_watch_network");
        // Starting the watch first reports native version 6.
        assertEquals(List.of("cc.onNativeVersion(6)"), Hall.js());
        // Connected, connecting and no network are reported as 1, 2 and 3, each at index i + 1,
        // just after the version call.
        NetworkInfo[] states = {
            network(NetworkInfo.State.CONNECTED), network(NetworkInfo.State.CONNECTING), null};
        for (int i = 0; i < states.length; i++) {
            shadowOf(cm).setActiveNetworkInfo(states[i]);
            home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("cc.netWorkStateChanged(" + (i + 1) + ")", Hall.js().get(i + 1));
        }
    }

    private static NetworkInfo network(NetworkInfo.State state) {
        // DetailedState is looked up by the same name as State, which exists for both CONNECTED
        // and CONNECTING.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_WIFI, 0, true, state);
    }

    @Test
    public void hideSplashRemovesSplashImage() {
        // The content view's first child is the game layout, and the splash is an ImageView drawn
        // last, on top.
        FrameLayout game = (FrameLayout) ((FrameLayout) home.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(game.getChildAt(game.getChildCount() - 1) instanceof ImageView);
        command("gamecity://hide_splash");
        for (int i = 0; i < game.getChildCount(); i++) {
            assertFalse(game.getChildAt(i) instanceof ImageView);
        }
    }

    @Test
    public void urlOpensPayPageThatClosesAndHandsOffAppLinks() {
        // The & inside the inner url stays part of it, as the loaded url shows.
        command("gamecity://url?url=https://pay.example.com/p?a=1&b=2");
        Intent intent = nextStarted();
        assertEquals(BayWebViewActivity.class.getName(), intent.getComponent().getClassName());
        BayWebViewActivity page = Robolectric.buildActivity(BayWebViewActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.web_view);
        assertEquals("https://pay.example.com/p?a=1&b=2", shadowOf(web).getLastLoadedUrl());
        page.findViewById(R.id.btn_close).performClick();
        assertTrue(page.isFinishing());

        // A second page instance checks link handling: https links stay in the WebView, while
        // other schemes such as alipays open through ACTION_VIEW and close the page.
        page = Robolectric.buildActivity(BayWebViewActivity.class, intent).setup().get();
        web = page.findViewById(R.id.web_view);
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://pay.example.com/next"));
        assertFalse(page.isFinishing());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "alipays://pay?id=3"));
        Intent outside = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("alipays://pay?id=3"), outside.getData());
        assertTrue(page.isFinishing());
    }

    @Test
    public void h5OpensBrowserWithSceneTakenFromUrl() {
        // The pgg query params are split off the url into extras: pggType gives the scene, pggCode
        // the code and pggFloatWindow=1 the float flag. Without them the scene is 2, the code is
        // empty and the float flag is off.
        command("gamecity://h5?url=https://g.example.com/play?id=5&pggType=1&pggCode=867&pggFloatWindow=1");
        assertH5(nextStarted(), "https://g.example.com/play?id=5", "1", "867", true);
        command("gamecity://h5?url=https://g.example.com/play?id=5");
        assertH5(nextStarted(), "https://g.example.com/play?id=5", "2", "", false);

        // A url with no scheme is rejected with a toast, and nothing starts.
        command("gamecity://h5?url=g.example.com/play");
        assertEquals("获取游戏信息失败", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        // The JSON form carries the same fields separately from the url.
        EngineBridge.sendCommandWithParams("gamecity://open_url_by_bay_browser",
                "{\"url\":\"https://g.example.com/x\",\"pggType\":\"0\",\"pggCode\":\"42\",\"pggFloatWindow\":\"1\"}");
        assertH5(nextStarted(), "https://g.example.com/x", "0", "42", true);
    }

    private static void assertH5(Intent intent, String url, String scene, String code, boolean floatWindow) {
        assertEquals(H5BrowserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("url"));
        assertEquals(scene, intent.getStringExtra("sceneType"));
        assertEquals(code, intent.getStringExtra("code"));
        // The default is the opposite of the expected value, so a missing extra fails the check.
        assertEquals(floatWindow, intent.getBooleanExtra("floatWindow", !floatWindow));
    }

    @Test
    public void gameCallbacksReachGame() {
        // Each callback command maps to a cc.* JS call in the order issued, and onUploadLogResult
        // passes the log id and result taken from its JSON.
        command("gamecity://on_h5_back?requestCode=7");
        command("gamecity://on_close_webview");
        command("gamecity://dispose_push_notification");
        EngineBridge.sendCommandWithParams("gamecity://onUploadLogResult", "{\"logId\":\"3\",\"result\":true}");
        EngineBridge.sendCommandWithParams("gamecity://onUploadLogResult", "{\"logId\":\"4\",\"result\":false}");
        assertEquals(List.of("cc.onH5Back(\"7\")", "cc.onCloseWebview()", "cc.onNativeDisposePushNotification()",
                "cc.onUploadLogResult(\"3\", true)", "cc.onUploadLogResult(\"4\", false)"), Hall.js());
    }

    @Test
    public void shortcutOpensGivenUrl() {
        // A second shortcut replaces the first, leaving one pinned that points at the last url.
        command("gamecity://shortcut?url=https://g.example.com/a");
        command("gamecity://shortcut?url=https://g.example.com/b");
        List<ShortcutInfo> pinned = home.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals(Uri.parse("https://g.example.com/b"), pinned.get(0).getIntent().getData());
    }

    @Test
    public void screenShotIsSavedToAlbum() throws Exception {
        // bayType is passed through to ScreenShotActivity.
        command("gamecity://screen_shot_action?bayType=alipay");
        Intent intent = nextStarted();
        assertEquals("alipay", intent.getStringExtra("bayType"));
        Activity shot = Robolectric.buildActivity(ScreenShotActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The shot must be a decodable JPEG in DCIM/Camera, and the activity finishes afterwards.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "Camera").listFiles((d, n) -> n.endsWith(".jpg"));
        assertEquals(1, saved.length);
        byte[] jpg = Files.readAllBytes(saved[0].toPath());
        assertTrue(BitmapFactory.decodeByteArray(jpg, 0, jpg.length).getWidth() > 0);
        assertTrue(shot.isFinishing());
    }

    @Test
    public void imageUrlComesFromGameServer() throws Exception {
        File images = Files.createTempDirectory("images").toFile();
        Files.write(new File(images, "p1.png").toPath(), new byte[] {1});
        server = new GameServer(images);
        server.start();
        // Points the image host pref at the stub.
        EngineBridge.saveStringToPreference("_common_host_server", server.baseUrl());

        EngineBridge.sendCommandWithParams("gamecity://get_image_url", "{\"url\":\"p1.png\"}");
        String js = Hall.awaitJs("cc.onImageUrl(\"p1.png\"");
        // The url comes back with each slash escaped as backslash-slash, as in JSON-encoded text.
        assertEquals("cc.onImageUrl(\"p1.png\", \"" + (server.baseUrl() + "/images/p1.png").replace("/", "\\/") + "\")", js);
        EngineBridge.sendCommandWithParams("gamecity://get_image_url", "{\"url\":\"none\"}");
        // An unknown image yields an empty url, and both lookups hit the stub's image_url
        // endpoint.
        assertEquals("cc.onImageUrl(\"none\", \"\")", Hall.awaitJs("cc.onImageUrl(\"none\""));
        assertEquals(2, server.count("/api/chat/v1/chat/image_url"));
    }

    @Test
    public void avatarFromGalleryOrCameraGoesToCrop() {
        // 0 picks from the gallery with ACTION_PICK on external images; a result under request
        // code 100 goes on to crop the picked uri.
        EngineBridge.uploadAvatar(0);
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        Uri picked = Uri.parse("content://media/external/images/media/9");
        home.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(picked));
        assertCrop(picked);

        EngineBridge.uploadAvatar(1);
        // 1 means camera, but with no activity handling IMAGE_CAPTURE nothing starts; registering
        // a fake camera with a DEFAULT-category filter lets the intent resolve.
        assertNull(nextStarted());
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(camera, filter);
        EngineBridge.uploadAvatar(1);
        Intent capture = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Request code 200 with null data crops the EXTRA_OUTPUT uri that was handed to the
        // camera.
        home.onActivityResult(200, Activity.RESULT_OK, null);
        assertCrop(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    private void assertCrop(Uri uri) {
        // Cropping uses the com.android.camera.action.CROP action with the given uri as data.
        Intent crop = nextStarted();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(uri, crop.getData());
    }
}
