/*
 * Turns a message into display text, mapping a null text to an empty string so callers can set or
 * concatenate it without checking.
 */
package com.belrito.android.common.ui;

import android.content.Context;

import com.cisco.uc.Message;

/**
 * The text a chat message shows in lists and notifications.
 */
public class MessageFormatter
{
    /**
     * The message's text, or an empty text when it has none.
     */
    public static CharSequence from(Message message, Context context)
    {
        String text = message.getMessageText();
        return text != null ? text : "";
    }
}
