/*
 * Tests PermissionManager by requesting permissions from a launched hall activity and answering
 * each request as the system would, by dispatching a requestPermissions result to the activity.
 * The callback logs each onGranted or onDenied call with the permissions it received, so the tests
 * check both which callback ran and for which permissions. Storage permissions are granted before
 * each launch, and the settings dialog is read through ShadowAlertDialog.
 */
package permission;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testing.Hall;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    private ActivityController<?> hall;
    private final List<String> calls = new ArrayList<>();
    private final PermissionCallback callback = new PermissionCallback() {
        @Override
        public void onGranted(String[] permissions) {
            calls.add("granted " + Arrays.toString(permissions));
        }

        @Override
        public void onDenied(String[] permissions) {
            calls.add("denied " + Arrays.toString(permissions));
        }
    };

    @After
    public void tearDown() {
        Hall.close(hall);
    }

    private Activity launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionManager.storagePermissions);
        hall = Hall.launch();
        return (Activity) hall.get();
    }

    /** Answers the activity's last request as the system does. */
    private int answer(Activity activity, int... results) {
        // Builds the result intent with the framework's extras for the permission names and
        // results, and dispatches it under the requestPermissions key.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, data);
        // Idles the main looper so that posted callbacks and dialogs appear before the test
        // asserts; the returned request code lets tests compare later requests.
        shadowOf(Looper.getMainLooper()).idle();
        return request.requestCode;
    }

    @Test
    public void grantedRequestCallsOnGranted() {
        Activity activity = launch();
        PermissionManager.requestPermissions(activity, new String[] {Manifest.permission.CAMERA}, callback);
        answer(activity, PERMISSION_GRANTED);
        assertEquals(List.of("granted [android.permission.CAMERA]"), calls);
    }

    @Test
    public void cancelledRequestIsDeniedWithoutSettingsDialog() {
        Activity activity = launch();
        PermissionManager.requestWithSettingsFallback(activity,
                new String[] {Manifest.permission.READ_CALENDAR}, "need calendar", callback);
        // No results means the request was cancelled, which reports onDenied with an empty array
        // and shows no settings dialog.
        answer(activity);
        assertEquals(List.of("denied []"), calls);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void deniedRepeatedAndDontAskAgainRequests() {
        Activity activity = launch();
        String audio = Manifest.permission.RECORD_AUDIO;
        String contacts = Manifest.permission.READ_CONTACTS;
        PermissionManager.requestPermissions(activity, new String[] {audio, contacts}, callback);
        // Only the denied permission is reported, and onGranted is not called for the audio grant.
        int code = answer(activity, PERMISSION_GRANTED, PERMISSION_DENIED);
        assertEquals(List.of("denied [" + contacts + "]"), calls);

        // Asking again for the same pair in another order leaves the last request code unchanged
        // and reports nothing until it is answered.
        PermissionManager.requestPermissions(activity, new String[] {contacts, audio}, callback);
        assertEquals(code, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(1, calls.size());

        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};
        // While a rationale can be shown, a denial is a plain denial with no settings dialog.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(location[0], true);
        PermissionManager.requestWithSettingsFallback(activity, location, "need location", callback);
        answer(activity, PERMISSION_DENIED);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        String[] phone = {Manifest.permission.CALL_PHONE};
        PermissionManager.requestWithSettingsFallback(activity, phone, "need phone", callback);
        // Without a rationale, the denial also shows the settings dialog with the caller's
        // message.
        int asked = answer(activity, PERMISSION_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("need phone", shadowOf(dialog).getMessage());
        assertTrue(dialog.isShowing());

        dialog.dismiss();
        // Asking again after the dialog is dismissed shows the new message and reports another
        // denial, and the last request code stays the same.
        PermissionManager.requestWithSettingsFallback(activity, phone, "phone again", callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("phone again", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(asked, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(List.of("denied [" + contacts + "]", "denied [" + location[0] + "]",
                "denied [" + phone[0] + "]", "denied [" + phone[0] + "]"), calls);
    }
}
