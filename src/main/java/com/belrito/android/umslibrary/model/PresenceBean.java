package com.belrito.android.umslibrary.model;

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

    public String getId()
    {
        return id;
    }

    public String getStatus()
    {
        return status;
    }
}
