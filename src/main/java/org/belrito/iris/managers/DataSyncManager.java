/*
 * Singleton whose reset removes the stored lastSyncTime preference and does nothing else.
 */
package org.belrito.iris.managers;

import org.belrito.iris.util.Preferences;

/** Synchronisation of messages and contacts with the server. */
public class DataSyncManager {

    private static DataSyncManager instance;

    public static synchronized DataSyncManager getInstance() {
        if (instance == null) {
            instance = new DataSyncManager();
        }
        return instance;
    }

    /** Forgets how far the messages were synced, so the next user's sync starts from the beginning. */
    public void reset() {
        // Only this key goes; every other preference is left as it was.
        Preferences.remove("lastSyncTime");
    }
}
