package com.belrito.android.umslibrary.model;

import org.json.JSONObject;

/**
 * The presence of one user as the server reports it.
 */
public class PresenceBean
{
    private String userId;
    private String status;

    public static PresenceBean fromJson(JSONObject json)
    {
        PresenceBean bean = new PresenceBean();
        bean.userId = json.optString("id", null);
        bean.status = json.optString("status", null);
        return bean;
    }

    public String getUserId()
    {
        return userId;
    }

    /**
     * The user's availability as the server words it, e.g. "Available" or "Busy".
     */
    public String getStatus()
    {
        return status;
    }
}
