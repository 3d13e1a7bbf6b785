/*
 * Builds a list of presence beans from the "users" array of a JSON answer, one PresenceBean per
 * entry in array order, and keeps it in a final field read through getUsers.
 */
package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.PresenceBean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's answer to a presence request: the users' presence.
 */
public class PresenceInfoResponse
{
    private final List<PresenceBean> users;

    public PresenceInfoResponse(List<PresenceBean> users)
    {
        // The list is kept as passed, not copied.
        this.users = users;
    }

    public static PresenceInfoResponse fromJson(JSONObject json)
    {
        List<PresenceBean> users = new ArrayList<>();
        JSONArray array = json.optJSONArray("users");
        // The null check in the loop condition turns a missing "users" array into an empty list,
        // never null.
        for (int i = 0; array != null && i < array.length(); i++)
        {
            users.add(PresenceBean.fromJson(array.optJSONObject(i)));
        }
        return new PresenceInfoResponse(users);
    }

    public List<PresenceBean> getUsers()
    {
        return users;
    }
}
