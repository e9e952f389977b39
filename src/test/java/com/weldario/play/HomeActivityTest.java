/*
 * Launches HomeActivity through Hall and checks what the launch leaves behind: a splash ImageView
 * over the game frame, the bridge class name in Cocos2dxLocalStorage, and the channel, app name
 * and device id in AppPrefs. A second test starts another HomeActivity with the same intent, not
 * as task root. It expects that activity to finish during setup, and expects the first one to
 * still answer a bridge command with a JS call.
 */
package com.weldario.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.FrameLayout;
import android.widget.ImageView;

import com.util.AppPrefs;
import com.util.DeviceInfo;
import com.util.EngineBridge;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testing.Hall;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private ActivityController<HomeActivity> controller;

    @After
    public void tearDown() {
        Hall.close(controller);
    }

    @Test
    public void launcherStartsHallWithSplashBridgeAndDeviceInfo() {
        controller = Hall.launch();
        HomeActivity activity = controller.get();

        FrameLayout frame = activity.findViewById(android.R.id.content);
        FrameLayout game = (FrameLayout) frame.getChildAt(0);
        // The splash is expected as the last, topmost child of the game frame, which is itself the
        // first child of the content view.
        assertTrue(game.getChildAt(game.getChildCount() - 1) instanceof ImageView);
        assertEquals("com/util/EngineBridge", Cocos2dxLocalStorage.getItem("native_bridge_class_name"));
        assertEquals("official", AppPrefs.getChannel(activity));
        assertEquals(activity.getString(com.gamecity.app.R.string.app_name), AppPrefs.getAppName(activity));
        assertFalse(DeviceInfo.getAid().isEmpty());
        assertEquals(DeviceInfo.getAid(), AppPrefs.getDeviceId(activity));
    }

    @Test
    public void secondLaunchOutsideTaskRootFinishesAndLeavesHallWorking() {
        controller = Hall.launch();
        ActivityController<HomeActivity> second = Robolectric.buildActivity(HomeActivity.class,
                controller.getIntent());
        // Being outside the task root is the case in which setup is expected to finish the
        // activity at once.
        shadowOf(second.get()).setIsTaskRoot(false);
        second.setup();
        assertTrue(second.get().isFinishing());
        second.pause().stop().destroy();
        // The reply comes after the second instance was destroyed, showing that its teardown left
        // the first hall's bridge working.
        EngineBridge.sendCommand("gamecity://command?cmd=start_watch_network");
        assertEquals("cc.onNativeVersion(6)", Hall.awaitJs("cc.onNativeVersion("));
    }
}
