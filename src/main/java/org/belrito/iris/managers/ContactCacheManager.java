package org.belrito.iris.managers;

/** The cache of directory contacts. */
public class ContactCacheManager {

    private static ContactCacheManager instance;

    public static synchronized ContactCacheManager getInstance() {
        if (instance == null) {
            instance = new ContactCacheManager();
        }
        return instance;
    }

    /** Nothing is held before the server of a later issue fills it. */
    public void reset() {
    }
}
