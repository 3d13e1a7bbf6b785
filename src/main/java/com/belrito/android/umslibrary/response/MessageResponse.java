/*
 * Parses a sync answer's JSON into a server time and a message array through fromJson, the only
 * place the fields are set, and exposes both through getters.
 */
package com.belrito.android.umslibrary.response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server's answer to a message sync request: the messages since the last sync and the sync's time.
 */
public class MessageResponse
{
    private long syncTime;
    private JSONArray messages;

    public static MessageResponse fromJson(JSONObject json)
    {
        MessageResponse response = new MessageResponse();
        // optLong gives 0 when "syncTime" is absent or not a number.
        response.syncTime = json.optLong("syncTime");
        // A missing or non-array "messages" becomes an empty array, so getMessages never returns
        // null and callers can loop without a check.
        response.messages = json.optJSONArray("messages") != null ? json.optJSONArray("messages") : new JSONArray();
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
     * The messages, each with its "id", the sender ("from"), the recipient ("to"), its "text" and "time".
     */
    public JSONArray getMessages()
    {
        return messages;
    }
}
