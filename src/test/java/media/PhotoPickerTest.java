package media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import com.util.DeviceInfo;
import com.util.EngineBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import permission.PermissionManager;
import testing.Hall;

@RunWith(RobolectricTestRunner.class)
public class PhotoPickerTest {

    private static final String PICKED = "cc.onPhotoPickedFromGallery(";
    /**
     * Holds either a HomeActivity from Hall or a NoGallery from plain(), so tearDown closes
     * whichever ran.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private final Uri uri = Uri.parse("content://media/external/images/media/7");
    private final List<String> got = new ArrayList<>();
    private byte[] delivered;
    /**
     * Records the bytes of the latest success so tests can inspect what was delivered.
     */
    private final PhotoPicker.PickListener listener = new PhotoPicker.PickListener() {
        public void onSuccess(byte[] bytes, String msg) {
            delivered = bytes;
            got.add("ok");
        }

        public void onFailure(int code, String msg) {
            got.add("" + code);
        }

        public void onCancel(String msg) {
            got.add("cancel");
        }
    };

    @After
    public void tearDown() {
        Hall.close(controller);
    }

    @Test
    public void galleryPickReachesTheGameWithinTheLimits() throws Exception {
        controller = Hall.launch();
        activity = controller.get();
        byte[] png = encode(noise(100, false), Bitmap.CompressFormat.PNG);
        // An original_max_size of exactly the PNG length passes; one byte less fails with error 5.
        JSONObject ok = gamePick("{\"supported_format\":[\"png\"],\"original_max_size\":" + png.length + "}", png);
        assertEquals(0, ok.getInt("code"));
        File file = new File(ok.getString("file"));
        // The picked image is copied into files/photo, and its path goes to the game, which can
        // delete it with clear_photo_from_gallery.
        assertEquals(new File(activity.getFilesDir(), "photo"), file.getParentFile());
        assertArrayEquals(png, Files.readAllBytes(file.toPath()));
        assertEquals(DeviceInfo.getAid(), ok.getJSONObject("device").getString("aid"));
        EngineBridge.sendCommand("gamecity://clear_photo_from_gallery?path=" + file);
        assertFalse(file.exists());

        JSONObject format = gamePick("{\"supported_format\":[\"jpg\"]}", png);
        // A PNG when only jpg is allowed fails with code 1 and error 9.
        assertEquals(1, format.getInt("code"));
        assertEquals(9, format.getInt("error"));
        assertEquals(5, gamePick("{\"original_max_size\":" + (png.length - 1) + "}", png).getInt("error"));
        byte[] jpeg = encode(noise(300, false), Bitmap.CompressFormat.JPEG);
        // A 100-byte compress cap cannot be met, giving error 7, whereas a quarter of the JPEG's
        // size can.
        assertEquals(7, gamePick("{\"compress_max_size\":100}", jpeg).getInt("error"));
        JSONObject smaller = gamePick("{\"compress_max_size\":" + jpeg.length / 4 + "}", jpeg);
        assertEquals(0, smaller.getInt("code"));
        assertTrue(new File(smaller.getString("file")).length() <= jpeg.length / 4);
        // A null image is answered with RESULT_CANCELED and no data, which the game sees as code
        // 2.
        assertEquals(2, gamePick("{}", null).getInt("code"));
    }

    @Test
    public void invalidLimitsFailAtOnceAndTheGalleryAsksForTheKnownFormats() {
        NoGallery gallery = plain();
        // Bad limits fail before any activity starts: an original max of 0 gives 6 and a compress
        // max of -2 gives 8, while -1 in either position means no limit.
        PhotoPicker.pick(gallery, 0, -1, null, listener);
        PhotoPicker.pick(gallery, -1, -2, null, listener);
        assertEquals(List.of("6", "8"), got);
        assertNull(shadowOf(gallery).getNextStartedActivity());

        // Names are trimmed and matched without regard to case, so " JPG" and "jpeg" collapse into
        // one MIME type, and "tiff" and null are dropped.
        PhotoPicker.pick(gallery, -1, -1, new String[] {" JPG", "jpeg", "tiff", null}, listener);
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, intent.getAction());
        assertArrayEquals(new String[] {"image/jpeg"}, intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        answer(encode(noise(20, false), Bitmap.CompressFormat.JPEG));
        PhotoPicker.pick(gallery, -1, -1, new String[] {"tiff"}, listener);
        // When no known format remains, the intent carries no MIME filter at all, and the PNG
        // answered next is still accepted.
        assertFalse(shadowOf(gallery).getNextStartedActivity().hasExtra(Intent.EXTRA_MIME_TYPES));
        answer(encode(noise(20, false), Bitmap.CompressFormat.PNG));
        assertEquals(List.of("6", "8", "ok", "ok"), got);

        // With one failing start, ACTION_GET_CONTENT throws and the picker falls back to
        // ACTION_PICK; with two, both throw and the listener gets code 2.
        gallery.failures = 1;
        PhotoPicker.pick(gallery, -1, -1, null, listener);
        assertEquals(Intent.ACTION_PICK, shadowOf(gallery).getNextStartedActivity().getAction());
        gallery.failures = 2;
        PhotoPicker.pick(gallery, -1, -1, null, listener);
        assertEquals("2", got.get(4));
    }

    @Test
    public void unreadableResultsAreRetriedOnceAfterAskingForPermission() {
        activity = plain();
        // A result with any other request code is left unhandled and returns false.
        assertFalse(PhotoPicker.onActivityResult(activity, 1, Activity.RESULT_OK, new Intent().setData(uri)));
        PhotoPicker.pick(activity, -1, -1, null, listener);
        // RESULT_OK without data is reported as a cancel but is still consumed.
        assertTrue(PhotoPicker.onActivityResult(activity, 0x8F01, Activity.RESULT_OK, new Intent()));
        PhotoPicker.pick(activity, -1, -1, null, listener);
        // The URI is not registered yet, so the read fails and the picker asks for
        // READ_MEDIA_IMAGES; the bytes are registered only afterwards, so the delivery after the
        // grant proves the read was retried.
        PhotoPicker.onActivityResult(activity, 0x8F01, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_MEDIA_IMAGES}, asked.requestedPermissions);
        byte[] png = encode(noise(20, false), Bitmap.CompressFormat.PNG);
        register(png);
        PermissionManager.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(png, delivered);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // With the permission already held, an unreadable URI fails with code 3 instead of asking
        // again, so each read is retried once at most.
        PhotoPicker.pick(activity, -1, -1, null, listener);
        PhotoPicker.onActivityResult(activity, 0x8F01, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        assertEquals(List.of("cancel", "ok", "3"), got);
    }

    @Test
    public void compressionKeepsAlphaAsPngAndOtherFormatsBecomeStandard() {
        activity = plain();
        byte[] alpha = encode(noise(100, true), Bitmap.CompressFormat.PNG);
        pick(-1, alpha.length / 3, alpha);
        assertTrue(delivered.length <= alpha.length / 3);
        // Byte 1 is the 'P' of the PNG signature, so the image with alpha stays a PNG while
        // fitting a third of its size.
        assertEquals('P', delivered[1]);
        pick(-1, -1, encode(noise(20, false), Bitmap.CompressFormat.WEBP_LOSSLESS));
        // The lossless WebP is re-encoded, and 0xFF is the first byte of a JPEG.
        assertEquals(0xFF, delivered[0] & 0xFF);
        byte[] bmp = new byte[2000];
        bmp[0] = 'B';
        bmp[1] = 'M';
        pick(-1, -1, bmp);
        // Without a cap, the 2000 bytes starting with BM come back unchanged; with a 1000-byte cap
        // they fail with 7, as they were not compressed to fit.
        assertArrayEquals(bmp, delivered);
        pick(-1, 1000, bmp);
        assertEquals(List.of("ok", "ok", "ok", "7"), got);
    }

    /** Starts a pick as the game does and answers it as a gallery would; the game's result. */
    private JSONObject gamePick(String params, byte[] image) throws Exception {
        // Counts the earlier replies so the wait targets exactly the reply to this pick.
        int n = picked().size();
        EngineBridge.sendCommand("gamecity://pick_photo_from_gallery?params=" + URLEncoder.encode(params, "UTF-8"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (image != null) {
            register(image);
        }
        shadowOf(activity).receiveResult(intent, image == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                image == null ? null : new Intent().setData(uri));
        Hall.await(() -> picked().size() > n);
        String js = picked().get(n);
        // The call's single argument is a JSON string, so it is parsed once as an array element
        // and again as an object.
        return new JSONObject(new JSONArray("[" + js.substring(PICKED.length(), js.length() - 1) + "]").getString(0));
    }

    private static List<String> picked() {
        return Hall.js().stream().filter(s -> s.startsWith(PICKED)).collect(Collectors.toList());
    }

    private void pick(long originalMax, long compressMax, byte[] image) {
        PhotoPicker.pick(activity, originalMax, compressMax, null, listener);
        answer(image);
    }

    private void answer(byte[] image) {
        register(image);
        assertTrue(PhotoPicker.onActivityResult(activity, 0x8F01, Activity.RESULT_OK, new Intent().setData(uri)));
    }

    private void register(byte[] image) {
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(image));
    }

    private NoGallery plain() {
        controller = Robolectric.buildActivity(NoGallery.class).setup();
        activity = controller.get();
        return (NoGallery) activity;
    }

    private static Bitmap noise(int size, boolean alpha) {
        // Seeding with size makes the same size give the same pixels on every run.
        Random random = new Random(size);
        int[] pixels = new int[size * size];
        for (int i = 0; i < pixels.length; i++) {
            // Without alpha, OR-ing 0xFF000000 makes every pixel opaque; with alpha, the random
            // top byte gives each pixel its own transparency.
            pixels[i] = random.nextInt() | (alpha ? 0 : 0xFF000000);
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        bitmap.setHasAlpha(alpha);
        return bitmap;
    }

    private static byte[] encode(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 100, out);
        return out.toByteArray();
    }

    /** An activity whose next starts fail, as on a device without a gallery. */
    public static class NoGallery extends Activity {
        /**
         * The number of upcoming starts to fail; the post-decrement means a value of 1 fails
         * exactly one start.
         */
        int failures;

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            if (failures-- > 0) {
                throw new ActivityNotFoundException();
            }
            super.startActivityForResult(intent, requestCode);
        }
    }
}
