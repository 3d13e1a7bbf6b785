/*
 * Stand-in for the UMS server's presence, server-data and message-sync requests (ApiClient.fetchPresenceInfo,
 * refresh/fetchAll, getMessages/syncMessages, setPresence). It answers the user of the token sent from the
 * "presence" and "messageSync" entries of stubs/data/server.json: the presence of that user and their contacts
 * (both keyed by the profile's user id), the user's own set first by a POST, and the messages to that user
 * newer than the time the app last synced.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PresenceRoutes {

    private PresenceRoutes() {
    }

    public static void register(StubServer stub) {
        stub.route("/ums/presence", (request, me) -> {
            JSONObject presence = stub.data().getJSONObject("presence");
            String user = me.getJSONObject("profile").getString("userId");
            if ("POST".equals(request.exchange.getRequestMethod())) {
                presence.getJSONObject("status").put(user, request.query("status"));
            }
            request.json(200, new JSONObject().put("users", users(presence, user)));
        });
        stub.route("/ums/serverdata", (request, me) -> request.json(200, new JSONObject().put("users",
                users(stub.data().getJSONObject("presence"), me.getJSONObject("profile").getString("userId")))));
        stub.route("/ums/messages/sync", (request, me) -> {
            JSONObject sync = stub.data().getJSONObject("messageSync");
            long since = Long.parseLong(request.query("since"));
            JSONArray all = sync.getJSONArray("messages");
            JSONArray newer = new JSONArray();
            long syncTime = since;
            for (int i = 0; i < all.length(); i++) {
                JSONObject message = all.getJSONObject(i);
                if (message.getLong("time") > since && message.optString("to").equals(me.getString("user"))) {
                    newer.put(message);
                    syncTime = Math.max(syncTime, message.getLong("time"));
                }
            }
            request.json(200, new JSONObject().put("messages", newer).put("syncTime", syncTime));
        });
    }

    /** The presence of the user and of the user's contacts. */
    private static JSONArray users(JSONObject presence, String user) throws Exception {
        JSONArray users = new JSONArray();
        add(users, presence, user);
        JSONArray contacts = presence.getJSONObject("contacts").optJSONArray(user);
        for (int i = 0; contacts != null && i < contacts.length(); i++) {
            add(users, presence, contacts.getString(i));
        }
        return users;
    }

    private static void add(JSONArray users, JSONObject presence, String id) throws Exception {
        String status = presence.getJSONObject("status").optString(String.valueOf(id), null);
        if (status != null) {
            users.put(new JSONObject().put("id", id).put("status", status));
        }
    }
}
