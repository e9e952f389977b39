package testing;

import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.weldario.play.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test support: launches the hall as the launcher does and reads what the app told the game. */
public final class Hall {

    private Hall() {
    }

    public static ActivityController<HomeActivity> launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(HomeActivity.class, launch).setup();
    }

    public static void close(ActivityController<?> controller) {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Every JS the app evaluated in the game, in order. */
    public static List<String> js() {
        List<String> result = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJsBridge")) {
            result.add(item.msg);
        }
        return result;
    }

    /** Runs the main looper until the condition holds (background threads go on meanwhile); fails after 15 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out; JS so far: " + js());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the first evaluated JS that starts with the prefix and returns it. */
    public static String awaitJs(String prefix) {
        await(() -> js().stream().anyMatch(s -> s.startsWith(prefix)));
        return js().stream().filter(s -> s.startsWith(prefix)).findFirst().get();
    }
}
