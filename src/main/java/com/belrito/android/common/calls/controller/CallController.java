package com.belrito.android.common.calls.controller;

import com.belrito.android.common.config.UCConfiguration;

/**
 * Entry point of the common call layer; holds the UC (meeting) configuration.
 */
public class CallController
{
    private static CallController instance;

    private final UCConfiguration ucConfiguration = new UCConfiguration();

    public static synchronized CallController getInstance()
    {
        if (instance == null)
        {
            instance = new CallController();
        }
        return instance;
    }

    public UCConfiguration getUCConfiguration()
    {
        return ucConfiguration;
    }
}
