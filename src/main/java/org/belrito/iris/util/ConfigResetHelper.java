package org.belrito.iris.util;

import android.content.Context;

/** Resets the configuration the app got from the server. */
public class ConfigResetHelper {
    private final Context context;

    public ConfigResetHelper(Context context) {
        this.context = context;
    }

    /** The server configuration is not stored on the device yet, so there is nothing to reset. */
    public void reset() {
    }
}
