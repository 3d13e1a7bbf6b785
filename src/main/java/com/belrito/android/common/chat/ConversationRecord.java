package com.belrito.android.common.chat;

import android.content.Context;

import com.cisco.uc.Conversation;
import com.cisco.uc.Message;

/**
 * A chat conversation as the app lists it: the conversation, its last message, whether it is
 * unread and whether it has already alerted the user.
 */
public class ConversationRecord
{
    private Conversation conversation;
    private Message      lastMessage;
    private boolean      unread;
    private boolean      alerted;

    public Conversation getConversation()
    {
        return conversation;
    }

    public void setConversation(Conversation conversation)
    {
        this.conversation = conversation;
    }

    public Message getLastMessage()
    {
        return lastMessage;
    }

    public void setLastMessage(Message lastMessage)
    {
        this.lastMessage = lastMessage;
    }

    public boolean isUnread()
    {
        return unread;
    }

    public void setUnread(boolean unread)
    {
        this.unread = unread;
    }

    /**
     * A record alerts once; after markAlerted it no longer does.
     */
    public boolean shouldAlert(Context context)
    {
        return !alerted;
    }

    public void markAlerted()
    {
        alerted = true;
    }
}
