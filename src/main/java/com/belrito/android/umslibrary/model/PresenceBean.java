/*
 * An immutable pair of id and status, built directly or from a JSON object.
 */
package com.belrito.android.umslibrary.model;

import org.json.JSONObject;

/**
 * The presence of one user as the server reports it.
 */
public class PresenceBean
{
    private final String id;
    private final String status;

    public PresenceBean(String id, String status)
    {
        this.id = id;
        this.status = status;
    }

    public static PresenceBean fromJson(JSONObject json)
    {
        // optString with a null fallback gives null for a missing key rather than an empty string,
        // so callers must check both values for null.
        return new PresenceBean(json.optString("id", null), json.optString("status", null));
    }

    public String getId()
    {
        return id;
    }

    /**
     * The user's availability as the server words it, e.g. "Available" or "Busy".
     */
    public String getStatus()
    {
        return status;
    }
}
