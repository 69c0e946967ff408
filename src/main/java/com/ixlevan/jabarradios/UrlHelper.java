/*
 * Answers whether a network is connected without needing a caller's context, by taking the
 * application from ActivityThread.
 */
package com.ixlevan.jabarradios;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for the download cache, which has no context of its own at hand.
 */
final class UrlHelper {
    private UrlHelper() {
    }

    /** True when the device has a connected network, as the application's ConnectivityManager reports. */
    static boolean isOnline() {
        Context context = ActivityThread.currentApplication();
        // With no application there is no way to ask, so the device counts as offline.
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network, which also reads as
        // offline.
        NetworkInfo info = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
