/*
 * Stand-in for the app's start on a device, with the game as its host: under Robolectric it starts
 * the game's backend and the Qiniu service on loopback, launches the launcher activity, hands the
 * game's calls (system property "calls", one a line) to com.util.EngineBridge as the game's JS
 * would, and prints the JS the app evaluated, one a line.
 * Call lines: "gamecity://..." → EngineBridge.sendCommand(line); "name arg1 arg2 ..." → the static
 * EngineBridge method of that name (int/boolean/String parameters; a last String takes the rest).
 */
package stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.util.EngineBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        GameServer game = new GameServer(Files.createTempDirectory("images").toFile());
        QiniuServer qiniu = new QiniuServer();
        game.start();
        qiniu.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.getPackageName());
            ActivityInfo launcher = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
            intent.setClassName(launcher.packageName, launcher.name);
            Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(Activity.class), intent).setup();
            EngineBridge.saveStringToPreference("_common_host_server", game.baseUrl());
            EngineBridge.saveStringToPreference("_token_service_hosts", game.baseUrl());
            settle();
            for (String line : System.getProperty("calls", "").split("\n")) {
                if (!line.trim().isEmpty()) {
                    call(line.trim());
                    settle();
                }
            }
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJsBridge")) {
                System.out.println(item.msg);
            }
        } finally {
            qiniu.stop();
            game.stop();
        }
    }

    private static void call(String line) throws Exception {
        if (line.startsWith("gamecity://")) {
            EngineBridge.sendCommand(line);
            return;
        }
        String[] words = line.split("\\s+", 2);
        for (Method method : EngineBridge.class.getMethods()) {
            if (method.getName().equals(words[0]) && Modifier.isStatic(method.getModifiers())) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                String rest = words.length > 1 ? words[1] : "";
                for (int i = 0; i < types.length; i++) {
                    String[] next = i == types.length - 1 && types[i] == String.class
                            ? new String[] {rest} : rest.split("\\s+", 2);
                    args[i] = types[i] == int.class ? Integer.valueOf(next[0])
                            : types[i] == boolean.class ? Boolean.valueOf(next[0]) : next[0];
                    rest = next.length > 1 ? next[1] : "";
                }
                method.invoke(null, args);
                return;
            }
        }
        throw new NoSuchMethodException("EngineBridge." + words[0]);
    }

    /** Runs the main looper until it has had nothing to do for two seconds (AsyncTasks, HTTP, uploads). */
    private static void settle() throws InterruptedException {
        ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
        for (int quiet = 0; quiet < 20; quiet = main.isIdle() ? quiet + 1 : 0) {
            main.idle();
            Thread.sleep(100);
        }
    }
}
