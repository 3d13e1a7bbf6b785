/*
 * Answers feature questions from the configuration AppUtils holds, reading it afresh on each call
 * rather than copying it into the instance, so a new configuration shows at once. The lazily made
 * singleton is guarded by the class lock, and reset makes the next getInstance build a fresh one.
 */
package org.belrito.iris.util;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;

/** The features switched on for the signed-in user, as the server's configuration says. */
public class FeatureFlags {
    private static FeatureFlags instance;

    public static synchronized FeatureFlags getInstance() {
        if (instance == null) {
            instance = new FeatureFlags();
        }
        return instance;
    }

    /** Drops the flags, so the next user starts from the defaults. */
    public static synchronized void reset() {
        instance = null;
    }

    /** Favorites and contact groups (their side-menu rows). */
    public boolean isContactGroupsEnabled() {
        ConfigDetailsBean config = AppUtils.getConfigDetails();
        // With no configuration loaded the feature counts as off.
        return config != null && config.isContactGroupsEnabled();
    }
}
