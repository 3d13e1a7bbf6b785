package com.belrito.android.common.activity;

import com.belrito.android.common.calls.Call;

/**
 * Callbacks the common call layer sends to the activity that hosts the app's screens.
 */
public interface ActivityListener
{
    void onCallDisconnected(Call call, boolean localDisconnect);

    void onCallUpdated(Call call);

    void showXsiCall();

    void showDialpadTab();

    void showCallLogTab();

    void onVoicemailRequested();

    void onActionCompleted();
}
