package com.belrito.android.common.chat;

/**
 * What the app knows of a chat contact: a directory contact or not, reachable by call or chat,
 * in a room, invited, and media presence.
 */
public class PresenceResult
{
    private boolean contact;
    private boolean callAvailable;
    private boolean chatAvailable;
    private boolean inRoom;
    private boolean invited;
    private boolean mediaPresence;

    public void setContact(boolean contact)
    {
        this.contact = contact;
    }

    public void setCallAvailable(boolean callAvailable)
    {
        this.callAvailable = callAvailable;
    }

    public boolean isCallAvailable()
    {
        return callAvailable;
    }

    public void setChatAvailable(boolean chatAvailable)
    {
        this.chatAvailable = chatAvailable;
    }

    public void setInRoom(boolean inRoom)
    {
        this.inRoom = inRoom;
    }

    public void setInvited(boolean invited)
    {
        this.invited = invited;
    }

    public void setMediaPresence(boolean mediaPresence)
    {
        this.mediaPresence = mediaPresence;
    }
}
