/*
 * Reports whether the device's active network is connected, asking the connectivity service again
 * on each call.
 */
package com.pelrofen.mygalaxy.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public final class NetworkManager {

    private final Context context;

    public NetworkManager(Context context) {
        this.context = context;
    }

    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network.
        NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
        // No active network also gives false.
        return networkInfo != null && networkInfo.isConnected();
    }
}
