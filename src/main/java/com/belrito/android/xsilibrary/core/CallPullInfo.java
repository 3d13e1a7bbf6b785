/*
 * Wraps a single number, set once in the constructor and read back unchanged through getNumber.
 */
package com.belrito.android.xsilibrary.core;

/**
 * The number to dial to pull a call from another device.
 */
public class CallPullInfo
{
    private final String number;

    public CallPullInfo(String number)
    {
        this.number = number;
    }

    public String getNumber()
    {
        return number;
    }
}
