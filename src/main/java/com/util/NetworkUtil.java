/*
 * Asks ConnectivityManager about the active network. A missing service or no active network counts
 * as neither connected nor connecting.
 */
package com.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract class NetworkUtil {

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnecting(Context context) {
        NetworkInfo info = activeNetwork(context);
        // True only while a connection is still being set up: connected-or-connecting, minus the
        // fully connected case.
        return info != null && info.isConnectedOrConnecting() && !info.isConnected();
    }
}
