/*
 * Singleton whose reset empties the device-contact list held by ContactsSyncManager; it holds no
 * data of its own.
 */
package org.belrito.iris.managers;

/** The cache of contacts read for the signed-in user: the device's contacts that the contact sync read. */
public class ContactCacheManager {

    private static ContactCacheManager instance;

    public static synchronized ContactCacheManager getInstance() {
        if (instance == null) {
            instance = new ContactCacheManager();
        }
        return instance;
    }

    public void reset() {
        // Empties the list without reading contacts again; it stays empty until
        // ContactsSyncManager.reload runs.
        ContactsSyncManager.getInstance().clear();
    }
}
