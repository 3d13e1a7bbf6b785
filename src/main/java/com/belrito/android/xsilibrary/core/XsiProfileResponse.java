package com.belrito.android.xsilibrary.core;

/**
 * The user's XSI profile; holds the call pull details.
 */
public class XsiProfileResponse
{
    private final CallPullInfo callPullInfo;

    public XsiProfileResponse(CallPullInfo callPullInfo)
    {
        this.callPullInfo = callPullInfo;
    }

    public CallPullInfo getCallPullInfo()
    {
        return callPullInfo;
    }
}
