package com.belrito.android.umslibrary.response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's answer to a message sync request.
 */
public class MessageResponse
{
    private long syncTime;
    private final List<String> senders = new ArrayList<>();

    public static MessageResponse fromJson(JSONObject json)
    {
        MessageResponse response = new MessageResponse();
        response.syncTime = json.optLong("syncTime");
        JSONArray messages = json.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++)
        {
            response.senders.add(messages.optJSONObject(i).optString("from"));
        }
        return response;
    }

    /**
     * The server's time of this sync, from which the next sync starts.
     */
    public long getSyncTime()
    {
        return syncTime;
    }

    /**
     * The sender of each message of this sync, oldest first.
     */
    public List<String> getSenders()
    {
        return senders;
    }
}
