package com.belrito.android.common.calls.controller;

/**
 * Told when the current call has ended.
 */
public interface EndCallListener
{
    void onCallEnded();
}
