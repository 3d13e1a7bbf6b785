package org.belrito.iris.managers;

/** Synchronisation of messages and contacts with the server. */
public class DataSyncManager {

    private static DataSyncManager instance;

    public static synchronized DataSyncManager getInstance() {
        if (instance == null) {
            instance = new DataSyncManager();
        }
        return instance;
    }

    /** Nothing is held before the server of a later issue fills it. */
    public void reset() {
    }
}
