package org.belrito.iris.managers;

/** The hub: web call settings and services from the server. */
public class HubManager {

    private static HubManager instance;

    public static synchronized HubManager getInstance() {
        if (instance == null) {
            instance = new HubManager();
        }
        return instance;
    }

    /** The hub's data comes from the server of a later issue: nothing to refresh yet. */
    public void refresh() {
    }

    /** Nothing is held before the server of a later issue fills it. */
    public void reset() {
    }
}
