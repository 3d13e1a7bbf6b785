package org.belrito.iris.util;

/** The features switched on for the signed-in user. */
public class FeatureFlags {
    private static FeatureFlags instance;

    private boolean contactGroupsEnabled;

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

    public boolean isContactGroupsEnabled() {
        return contactGroupsEnabled;
    }
}
