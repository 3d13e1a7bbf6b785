package com.belrito.android.common.g;

import org.belrito.iris.util.Preferences;

/**
 * Whether the directory contacts are synced into the phone's contacts.
 */
public class ContactSyncSettings
{
    /**
     * The user's contact sync setting ("contact_sync_enabled"), off until switched on.
     */
    public static boolean isContactSyncEnabled()
    {
        return Preferences.getBoolean("contact_sync_enabled", false);
    }
}
