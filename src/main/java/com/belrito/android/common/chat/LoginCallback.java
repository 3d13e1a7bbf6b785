package com.belrito.android.common.chat;

/**
 * Told when the chat login fails.
 */
public interface LoginCallback
{
    void onLoginFailed();
}
