package com.belrito.android.xsilibrary.core;

/**
 * The number to dial to pull a call from another device.
 */
public class CallPullInfo
{
    private String number;

    public String getNumber()
    {
        return number;
    }
}
