package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.PresenceBean;

import java.util.List;

/**
 * The server's answer to a presence request: the users' presence.
 */
public class PresenceInfoResponse
{
    private List<PresenceBean> users;

    public List<PresenceBean> getUsers()
    {
        return users;
    }
}
