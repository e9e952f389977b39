package com.weldario.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.util.AppPrefs;
import com.util.DeviceInfo;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private ActivityController<HomeActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void launcherStartsHallWithSplashBridgeAndDeviceInfo() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(HomeActivity.class, launch).setup();
        HomeActivity activity = controller.get();

        FrameLayout frame = activity.findViewById(android.R.id.content);
        FrameLayout game = (FrameLayout) frame.getChildAt(0);
        assertTrue(game.getChildAt(game.getChildCount() - 1) instanceof ImageView);
        assertEquals("com/util/EngineBridge", Cocos2dxLocalStorage.getItem("native_bridge_class_name"));
        assertEquals("official", AppPrefs.getChannel(activity));
        assertEquals(activity.getString(com.gamecity.app.R.string.app_name), AppPrefs.getAppName(activity));
        assertFalse(DeviceInfo.getAid().isEmpty());
        assertEquals(DeviceInfo.getAid(), AppPrefs.getDeviceId(activity));
    }
}
