package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.PresenceBean;

import java.util.List;

/**
 * The server's answer to a presence request: the users' presence.
 */
public class PresenceInfoResponse
{
    private final List<PresenceBean> users;

    public PresenceInfoResponse(List<PresenceBean> users)
    {
        this.users = users;
    }

    public List<PresenceBean> getUsers()
    {
        return users;
    }
}
