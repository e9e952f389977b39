/*
 * Builds one launcher shortcut under a fixed id that opens a URL through ACTION_VIEW.
 * createShortcut registers it as a dynamic shortcut and asks the launcher to pin it.
 * updateShortcut rebuilds it under the same id with a new URL, which replaces the target of the
 * existing shortcut. Both methods do nothing below Android 8.0, where ShortcutManager is not
 * available.
 */
package media;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.util.AppInfo;

import java.util.Collections;

/**
 * 桌面快捷方式：打开游戏给出的 url.
 */
public final class ShortcutUtil {

    private static final String TAG = "ShortcutUtil";
    /**
     * Every build reuses this id, which is why an update replaces the shortcut rather than adding
     * a new one.
     */
    private static final String SHORTCUT_ID = "game_url_shortcut";

    private ShortcutUtil() {
    }

    /**
     * 请求固定到桌面，同时登记为动态快捷方式，以便之后更新.
     */
    public static void createShortcut(String url) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Log.w(TAG, "Pinned shortcuts need Android 8.0");
            return;
        }
        Context ctx = AppInfo.getContext();
        ShortcutManager manager = ctx.getSystemService(ShortcutManager.class);
        ShortcutInfo info = build(ctx, url);
        // Registering it as dynamic keeps the shortcut known to ShortcutManager, so
        // updateShortcuts can find it by id later.
        manager.addDynamicShortcuts(Collections.singletonList(info));
        if (manager.isRequestPinShortcutSupported()) {
            // A null callback means the app gets no report of whether the user accepted the pin.
            manager.requestPinShortcut(info, null);
        } else {
            Log.w(TAG, "Launcher does not support pinned shortcuts");
        }
    }

    /**
     * 把已有快捷方式指向新的 url.
     */
    public static void updateShortcut(String url) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Unlike createShortcut, this returns silently.
            return;
        }
        Context ctx = AppInfo.getContext();
        ctx.getSystemService(ShortcutManager.class)
                .updateShortcuts(Collections.singletonList(build(ctx, url)));
    }

    private static ShortcutInfo build(Context ctx, String url) {
        // A value of 0 means the application declares no icon; a plain 96×96 filled bitmap is used
        // instead.
        int iconRes = ctx.getApplicationInfo().icon;
        Icon icon;
        if (iconRes != 0) {
            icon = Icon.createWithResource(ctx, iconRes);
        } else {
            Bitmap plain = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
            plain.eraseColor(Color.rgb(0xD3, 0x2F, 0x2F));
            icon = Icon.createWithBitmap(plain);
        }
        // The label is the application's own label, and the shortcut opens the URL in whatever app
        // handles ACTION_VIEW for it.
        return new ShortcutInfo.Builder(ctx, SHORTCUT_ID)
                .setShortLabel(ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()))
                .setIcon(icon)
                .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                .build();
    }
}
