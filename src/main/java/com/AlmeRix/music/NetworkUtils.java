/*
 * Tells whether a network is connected by asking the connectivity service for the active network.
 */
package com.AlmeRix.music;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * Whether the app's process has a connected network.
     */
    public static boolean isAvailable() {
        // Takes the process's application as the context, so callers need none of their own.
        return isAvailable(ActivityThread.currentApplication());
    }

    public static boolean isAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // No connectivity service or no active network both count as offline.
        return info != null && info.isConnected();
    }
}
