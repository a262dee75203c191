/*
 * Answers connectivity questions from ConnectivityManager's active network, reached through the
 * process's Application, which is looked up by reflection; any step that finds nothing yields
 * false rather than throwing.
 */
package com.fenvevio.ostkokikokicilik;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state of the device, read through the running application so callers need no Context.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isOnWifi() {
        NetworkInfo info = getActiveNetworkInfo();
        // Mobile data, Ethernet or any other network type gives false, even when connected.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Null when there is no active network or the application cannot be reached.
     */
    private static NetworkInfo getActiveNetworkInfo() {
        Context app = getApplication();
        ConnectivityManager manager = app == null ? null
                : (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * The running application, found the way the framework keeps it
     * (ActivityThread.currentApplication), for callers that are given no Context; null when there
     * is none.
     */
    static Context getApplication() {
        try {
            // invoke gets null as the receiver because currentApplication is static.
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            // Covers a missing class or method and a failed call; callers then see no network.
            return null;
        }
    }
}
