package com.seldanix.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class DeviceInfo {

    /**
     * Returns the type name of the active network ("wifi", "mobile", ...) or "none"
     */
    public static String getNetworkState(Context context) throws ConnectivityException {
        // Runtime failures from the system service, such as a missing network-state permission,
        // are rethrown as the checked ConnectivityException.
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "none";
            }
            // Lower-cased, so "WIFI" becomes "wifi".
            return info.getTypeName().toLowerCase();
        } catch (RuntimeException e) {
            throw new ConnectivityException("Could not read the network state: " + e);
        }
    }
}
