/*
 * Stand-in for the Cocos2d-x engine's JavaScript bridge. There is no JS engine: the JS the app asks
 * the game to run is logged under the tag "Cocos2dxJsBridge", where runs and tests read it.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static void evalString(String js) {
        Log.i("Cocos2dxJsBridge", js);
    }
}
