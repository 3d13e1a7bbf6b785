/*
 * Clears the configuration held for the session by passing null to ConfigManager.applyConfig; an
 * instance is needed only to call reset.
 */
package org.belrito.iris.util;

import android.content.Context;

import org.belrito.iris.managers.ConfigManager;

/** Resets the configuration the app got from the server. */
public class ConfigResetHelper {
    private final Context context;

    public ConfigResetHelper(Context context) {
        this.context = context;
    }

    /** Drops the configuration held for the session, so the next download starts afresh. */
    public void reset() {
        ConfigManager.applyConfig(null);
    }
}
