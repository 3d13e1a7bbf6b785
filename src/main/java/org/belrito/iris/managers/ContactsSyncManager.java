package org.belrito.iris.managers;

/** Synchronisation of the device's contacts. */
public class ContactsSyncManager {

    private static ContactsSyncManager instance;

    public static synchronized ContactsSyncManager getInstance() {
        if (instance == null) {
            instance = new ContactsSyncManager();
        }
        return instance;
    }

    /** The contact store of a later issue reloads the device contacts. */
    public void reload() {
    }
}
