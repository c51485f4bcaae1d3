package com.calletro.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/**
 * Whether the device is online, and whether through Wi-Fi.
 */
public class APConnectivity {
    public static boolean isConnected(Context context) {
        return getCapabilities(context) != null;
    }

    public static boolean isConnectedToWifi() {
        NetworkCapabilities capabilities = getCapabilities(AppContext.get());
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    private static NetworkCapabilities getCapabilities(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
    }
}
