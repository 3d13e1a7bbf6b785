/*
 * Reads the stored flag on every call, with no caching here, so a later write of the preference
 * shows at the next call.
 */
package com.belrito.android.common.g;

import org.belrito.iris.util.Preferences;

/**
 * Whether the directory contacts are synced into the phone's contacts.
 */
public class ContactSyncSettings
{
    /**
     * The contact sync setting ("contact_sync_enabled"), written from the configuration; off until it arrives.
     */
    public static boolean isContactSyncEnabled()
    {
        return Preferences.getBoolean("contact_sync_enabled", false);
    }
}
