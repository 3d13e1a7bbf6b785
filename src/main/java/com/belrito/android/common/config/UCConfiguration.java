/*
 * A read-only holder: no setter or constructor sets the fields, so they stay false and null unless
 * they are filled from outside.
 */
package com.belrito.android.common.config;

/**
 * The UC (meeting) settings: whether UC is on and the guest join link to share.
 */
public class UCConfiguration
{
    private boolean ucEnabled;
    private String  guestJoinLink;

    public boolean isUCEnabled()
    {
        return ucEnabled;
    }

    public String getGuestJoinLink()
    {
        return guestJoinLink;
    }
}
