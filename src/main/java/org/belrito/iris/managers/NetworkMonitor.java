/*
 * Reads the active network from ConnectivityManager to tell whether the device is connected. The
 * instance holds no state, and reset only drops the singleton.
 */
package org.belrito.iris.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Reports whether the device has a connected network. */
public class NetworkMonitor {

    private static NetworkMonitor instance;

    public static synchronized NetworkMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkMonitor();
        }
        return instance;
    }

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is unavailable or no network is active.
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // NetworkInfo.isConnected is true only once the network can carry data, not while it is
        // still connecting.
        return info != null && info.isConnected();
    }

    /** Signed out: the next getInstance() makes a new monitor. */
    public void reset() {
        // Locks on the class, the same lock the static synchronized getInstance takes, so a
        // concurrent getInstance sees either the old instance or null.
        synchronized (NetworkMonitor.class) {
            instance = null;
        }
    }
}
