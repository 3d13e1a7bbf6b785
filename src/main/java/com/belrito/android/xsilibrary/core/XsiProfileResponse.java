package com.belrito.android.xsilibrary.core;

/**
 * The user's XSI profile; holds the call pull details.
 */
public class XsiProfileResponse
{
    private CallPullInfo callPullInfo;

    public CallPullInfo getCallPullInfo()
    {
        return callPullInfo;
    }
}
