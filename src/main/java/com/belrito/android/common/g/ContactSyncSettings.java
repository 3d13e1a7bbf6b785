package com.belrito.android.common.g;

/**
 * Whether the directory contacts are synced into the phone's contacts.
 */
public class ContactSyncSettings
{
    /**
     * Contact sync has no switch in this app yet, so it is off.
     */
    public static boolean isContactSyncEnabled()
    {
        return false;
    }
}
