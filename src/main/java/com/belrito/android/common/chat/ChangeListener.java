package com.belrito.android.common.chat;

/**
 * Told when the chat client reports a change.
 */
public interface ChangeListener
{
    void onChange();
}
