/*
 * Singleton that keeps the display names of the device's contacts in memory. reload fills the list
 * from the contacts provider, and getContacts hands it out as copies. All methods lock the
 * instance, so a reader never sees a half-filled list.
 */
package org.belrito.iris.managers;

import android.database.Cursor;
import android.provider.ContactsContract;

import com.belrito.android.common.permissions.PermissionUtils;
import com.belrito.android.logging.AppLogger;

import org.belrito.iris.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/** Synchronisation of the device's contacts: the names of the phone's contacts, read again on each change. */
public class ContactsSyncManager {

    private static ContactsSyncManager instance;

    private final List<String> contacts = new ArrayList<>();

    public static synchronized ContactsSyncManager getInstance() {
        if (instance == null) {
            instance = new ContactsSyncManager();
        }
        return instance;
    }

    /** Reads the device contacts again; without the contacts permission the list is left as it is. */
    public synchronized void reload() {
        if (!PermissionUtils.hasContactsPermission()) {
            AppLogger.info("ContactsSyncManager", "No contacts permission: device contacts not read");
            return;
        }
        // Cleared only after the permission check, so a missing permission keeps the names last
        // read. If the query throws, the list stays empty and the exception reaches the caller.
        contacts.clear();
        // Only DISPLAY_NAME is asked for, so column 0 is that name. try-with-resources closes the
        // cursor, and a null cursor ends the read with an empty list.
        try (Cursor cursor = AppUtils.getAppContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // Names are added as read, so null or repeated names can appear.
                contacts.add(cursor.getString(0));
            }
        }
    }

    public synchronized void clear() {
        contacts.clear();
    }

    /** The device contacts' names as last read. */
    public synchronized List<String> getContacts() {
        // A copy, so callers cannot change the held list or see a later reload change it.
        return new ArrayList<>(contacts);
    }
}
