/*
 * Connectivity checks; the Wi-Fi check takes the app context from AppContext rather than from the
 * caller.
 */
package com.calletro.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device is online, and whether through Wi-Fi.
 */
public class APConnectivity {
    public static boolean isConnected(Context context) {
        return OSUtil.hasNetworkConnection(context);
    }

    public static boolean isConnectedToWifi() {
        Context context = AppContext.get();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network gives false, and so does any network
        // type other than Wi-Fi, such as mobile.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return isConnected(context) && info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
