package com.belrito.android.common.connection;

import android.app.Activity;

/**
 * Emergency (911) calling checks of the common call layer.
 */
public class Call911Manager
{
    /**
     * Checks the emergency calling setup for the current account. The check needs the call
     * server's emergency settings, which this app does not fetch yet, so nothing is done.
     */
    public static void checkEmergencyCalling(Activity activity)
    {
    }
}
