/*
 * Static helper that reports whether the device currently has a connected network. A missing
 * connectivity service or no active network both give false, and the private constructor prevents
 * instances.
 */
package com.prinolio.prinolio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    /** True when the device has a connected network. */
    public static boolean isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private NetworkUtils() {}
}
