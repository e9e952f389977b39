/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxHelper. With no engine there is no GL thread: work
 * meant for it runs at once on the calling thread.
 */
package org.cocos2dx.lib;

import android.content.Context;

public class Cocos2dxHelper {

    private static Context context;

    static void init(Context activity) {
        context = activity.getApplicationContext();
    }

    static Context getContext() {
        return context;
    }

    public static void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
