package com.belrito.android.umslibrary.response;

import org.json.JSONObject;

/**
 * The server's answer to a message sync request.
 */
public class MessageResponse
{
    private long syncTime;

    public static MessageResponse fromJson(JSONObject json)
    {
        MessageResponse response = new MessageResponse();
        response.syncTime = json.optLong("syncTime");
        return response;
    }

    /**
     * The server's time of this sync, from which the next sync starts.
     */
    public long getSyncTime()
    {
        return syncTime;
    }
}
