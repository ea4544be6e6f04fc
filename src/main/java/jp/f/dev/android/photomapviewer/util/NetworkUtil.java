/*
 * Reports whether the device has a connected active network by asking the system
 * ConnectivityManager for its current active NetworkInfo.
 */
package jp.f.dev.android.photomapviewer.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state helpers.
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * True when an active network is connected.
     */
    public static boolean isNetworkConnected(final Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the info is null, and that case counts as not connected.
        return info != null && info.isConnected();
    }
}
