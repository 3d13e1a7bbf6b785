package com.belrito.android.common.chat;

/**
 * Told how the chat login ends.
 */
public interface LoginCallback
{
    void onLoginFailed();

    void onLoginSucceeded();
}
