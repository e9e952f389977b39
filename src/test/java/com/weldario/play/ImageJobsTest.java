/*
 * Drives the app's image jobs through EngineBridge commands against a local GameServer that serves
 * a 720x1280 PNG. It reads each outcome from the JS calls the app makes back, which Hall.js()
 * collects. The tests cover promotion image caching and its failure path, and the promoter and QR
 * images saved to DCIM/Camera, whose QR is decoded with ZXing at fixed positions. They also cover
 * the poster built by ChristmasActivity, and chat image uploads to a QiniuServer with a size cap
 * and downscaling. setUp grants storage permissions before launching the hall, then stores the
 * game server's URL under the host preference.
 */
package com.weldario.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.util.EngineBridge;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import stubs.GameServer;
import stubs.QiniuServer;
import testing.Hall;

@RunWith(RobolectricTestRunner.class)
public class ImageJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private GameServer game;
    private QiniuServer qiniu;
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    private String promo;

    @Before
    public void setUp() throws Exception {
        // A fresh temp folder per test holds the served image, which GameServer exposes under
        // /images/, so promo is its full URL.
        File images = tmp.newFolder();
        Files.write(new File(images, "promo.png").toPath(), image(720, 1280, Bitmap.CompressFormat.PNG));
        game = new GameServer(images);
        game.start();
        promo = game.baseUrl() + "/images/promo.png";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        controller = Hall.launch();
        home = controller.get();
        // The chat test later counts /api/chat/v1/chat/up_info requests on this same server.
        EngineBridge.saveStringToPreference("_common_host_server", game.baseUrl());
    }

    @After
    public void tearDown() {
        Hall.close(controller);
        game.stop();
        // Only the chat test starts a QiniuServer, so in the other tests the field stays null.
        if (qiniu != null) {
            qiniu.stop();
        }
    }

    @Test
    public void promotionImageIsCachedOnceAndAFailedUrlIsCleared() throws Exception {
        // n selects the n-th reply, because replies pile up across calls within one test.
        assertEquals("true", cache(promo, 1));
        String pkg = EngineBridge.getPackageName();
        // The cached file name joins the package name, the "official" channel and "promo" with a
        // .jpg suffix, although the source is a PNG; decode only checks that it is a readable
        // image.
        assertNotNull(decode(new File(home.getFilesDir(), pkg + "_official_promo.jpg")));
        assertEquals("true", cache(promo, 2));
        // The second cache of the same URL still answers "true", but the server saw a single
        // request, so the cached copy was reused.
        assertEquals(1, game.count("/images/promo.png"));
        assertEquals("false", cache(game.baseUrl() + "/images/gone.png", 3));
        // After the failed URL, the key that carries type 1 from the command is left as an empty
        // string.
        assertEquals("", EngineBridge.getStringFromPreference(pkg + "_official_1_url"));
    }

    @Test
    public void promoterImageGetsTheQrOfTheCopiedLinkAndGoesToAlbum() throws Exception {
        cache(promo, 1);
        String link = "https://example.com/invite?c=42";
        // save returns the first integer argument of the n-th call with the given prefix; types 1
        // and 2 answer through onPromoterSaveAlbum, type 3 through onQrCodeSaveAlbum.
        assertEquals(1, save(link, 1, "cc.onPromoterSaveAlbum(", 1));
        ClipboardManager clip = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clip.getPrimaryClip().getItemAt(0).getText().toString());
        Bitmap saved = album();
        assertEquals(720, saved.getWidth());
        // The QR is read from a 212-pixel square at (468, 1032) of the 720-wide image;
        // QRCodeReader throws if nothing decodes there, failing the test.
        assertEquals(link, qr(saved, 468, 1032, 212));
        // Type 2 with the same link is that callback's second call and yields 0; album() is not
        // called, since the count check is the only one made.
        assertEquals(0, save(link, 2, "cc.onPromoterSaveAlbum(", 2));
        assertEquals(1, save(link, 3, "cc.onQrCodeSaveAlbum(", 1));
        // For type 3 the QR is read from the top-left 228-pixel square of the saved image.
        assertEquals(link, qr(album(), 0, 0, 228));
    }

    @Test
    public void christmasPosterIsTheBackgroundWithTheQrSavedToAlbum() throws Exception {
        String view = "https://example.com/xmas";
        EngineBridge.sendCommandWithParams("gamecity://save_image_to_gallery",
                "{\"bgToUrl\":\"" + promo + "\",\"viewToUrl\":\"" + view + "\"}");
        // The command only starts ChristmasActivity, so the test builds it from that intent
        // itself.
        Intent started = shadowOf(home).getNextStartedActivity();
        ActivityController<ChristmasActivity> xmas = Robolectric.buildActivity(ChristmasActivity.class, started).setup();
        // The poster activity finishes itself once the work is done, so the test waits for
        // isFinishing before reading the album.
        Hall.await(xmas.get()::isFinishing);
        Hall.close(xmas);
        assertEquals(1, game.count("/images/promo.png"));
        // album() requires exactly one file in DCIM/Camera and deletes it, so each saved picture
        // is checked on its own.
        assertEquals(view, qr(album(), 270, 1010, 180));
    }

    @Test
    public void chatImageIsUploadedToQiniuUnlessOver10Mb() throws Exception {
        qiniu = new QiniuServer();
        qiniu.start();
        File big = tmp.newFile("big.jpg");
        Files.write(big.toPath(), image(64, 64, Bitmap.CompressFormat.JPEG));
        // The length is set to 10 * 1024 * 1024 + 1 = 10485761 bytes, one byte over the cap, which
        // must trigger the too-large toast.
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            file.setLength(10 * 1024 * 1024 + 1);
        }
        pickForChat(big);
        assertEquals("图片太大无法发送", ShadowToast.getTextOfLatestToast());
        File photo = tmp.newFile("photo.jpg");
        Files.write(photo.toPath(), image(300, 200, Bitmap.CompressFormat.JPEG));
        pickForChat(photo);
        // The upload callback's first argument is the object key, and it must be the only key in
        // the chat bucket.
        String key = await("cc.onImageUploaded(", 1).getString(0);
        assertEquals(Set.of(key), qiniu.keys(GameServer.CHAT_BUCKET));
        byte[] uploaded = qiniu.get(GameServer.CHAT_BUCKET, key);
        assertEquals(300, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getWidth());
        // One upload-info request for the one upload so far.
        assertEquals(1, game.count("/api/chat/v1/chat/up_info"));
        File large = tmp.newFile("large.jpg");
        Files.write(large.toPath(), image(4100, 20, Bitmap.CompressFormat.JPEG));
        pickForChat(large);
        uploaded = qiniu.get(GameServer.CHAT_BUCKET, await("cc.onImageUploaded(", 2).getString(0));
        // The 4100x20 source comes back 1025 wide, which is 4100 / 4, so the large image was
        // scaled down by a factor of four.
        assertEquals(1025, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getWidth());
    }

    /**
     * Sends the service command, expects a picker started for result with request code 400, and
     * answers it with the file's URI as the picked data.
     */
    private void pickForChat(File image) {
        EngineBridge.sendCommand("gamecity://service");
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(400, pick.requestCode);
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    /**
     * Always sends type 1; the reply's first argument is the string "true" or "false", and its
     * second echoes the URL.
     */
    private String cache(String url, int n) throws Exception {
        EngineBridge.sendCommandWithParams("gamecity://cache_promotion_image", "{\"url\":\"" + url + "\",\"type\":1}");
        JSONArray args = await("cc.onNativeCachePromotionImage(", n);
        assertEquals(url, args.getString(1));
        return args.getString(0);
    }

    private int save(String url, int type, String js, int n) throws Exception {
        EngineBridge.sendCommandWithParams("gamecity://save_image_to_album_and_copy_link",
                "{\"url\":\"" + url + "\",\"type\":" + type + "}");
        return await(js, n).getInt(0);
    }

    /** Arguments of the n-th call the app made to the game's function. */
    private static JSONArray await(String prefix, int n) throws Exception {
        // n is 1-based, and the wait ends once at least n matching calls exist.
        Hall.await(() -> calls(prefix).size() >= n);
        String js = calls(prefix).get(n - 1);
        // Drops the prefix and the closing parenthesis and wraps the rest in brackets; for
        // example, cc.onImageUploaded("k") becomes the array ["k"].
        return new JSONArray("[" + js.substring(prefix.length(), js.length() - 1) + "]");
    }

    private static List<String> calls(String prefix) {
        return Hall.js().stream().filter(s -> s.startsWith(prefix)).collect(Collectors.toList());
    }

    /** The one picture in DCIM/Camera, taken out. */
    private static Bitmap album() throws Exception {
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").listFiles();
        assertEquals(1, files.length);
        Bitmap bitmap = decode(files[0]);
        assertTrue(files[0].delete());
        return bitmap;
    }

    private static Bitmap decode(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Copies a size by size square starting at (x, y) into ARGB pixels, using size as the stride,
     * and decodes it; QRCodeReader throws rather than returning null when no code is found.
     */
    private static String qr(Bitmap bitmap, int x, int y, int size) throws Exception {
        int[] pixels = new int[size * size];
        bitmap.getPixels(pixels, 0, size, x, y, size, size);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(size, size, pixels)))).getText();
    }

    /**
     * Produces a single-colour image, since only the dimensions, format and byte size matter to
     * the tests.
     */
    private static byte[] image(int width, int height, Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFC0E0F0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }
}
