package org.belrito.iris.managers;

/** The user's call services (call settings) on the server. */
public class ServiceManager {

    private static ServiceManager instance;

    public static synchronized ServiceManager getInstance() {
        if (instance == null) {
            instance = new ServiceManager();
        }
        return instance;
    }

    /** Call settings come from the XSI server of a later issue: nothing to refresh yet. */
    public void refreshCallSettings() {
    }

    /** The services start with the XSI server of a later issue. */
    public void initialize() {
    }
}
