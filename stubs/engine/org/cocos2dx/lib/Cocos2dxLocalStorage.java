/*
 * Stand-in for the Cocos2d-x engine's local storage (the game's key-value store), kept in the
 * app's SharedPreferences instead of the engine's database.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.SharedPreferences;

public class Cocos2dxLocalStorage {

    private static SharedPreferences storage;

    public static boolean init() {
        Context context = Cocos2dxHelper.getContext();
        storage = context == null ? null
                : context.getSharedPreferences("Cocos2dxLocalStorage", Context.MODE_PRIVATE);
        return storage != null;
    }

    public static boolean isValid() {
        return storage != null;
    }

    public static void setItem(String key, String value) {
        storage.edit().putString(key, value).apply();
    }

    public static String getItem(String key) {
        return storage.getString(key, null);
    }
}
