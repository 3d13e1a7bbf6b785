/*
 * Stand-in for the XSI server's calling side (the directory, its lookup by number or id, presence, the profile with
 * the call-pull number and the voicemail box, placing, listing, ending, transferring and conferencing
 * calls, the users' rooms), to a valid session token only. Answers from the "directory", "presence" (its
 * "status"), "callPull" and "voicemail" (by user), "calls" and "rooms" entries of stubs/data/server.json and
 * from what it is sent; placed calls are added to "calls" as the calls of the user who placed them ("placed" may
 * also hold calls marked "missed": calls to the user that no one answered), a room joined or left is active or
 * no longer.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CallRoutes {

    private CallRoutes() {
    }

    public static void register(StubServer stub) {
        JSONObject data = stub.data();
        stub.route("/xsi/directory", (request, user) -> {
            JSONArray directory = data.optJSONArray("directory");
            if (request.query("number") == null && request.query("id") == null) {
                request.json(200, new JSONObject().put("entries", directory));
                return;
            }
            for (int i = 0; directory != null && i < directory.length(); i++) {
                JSONObject entry = directory.getJSONObject(i);
                if (entry.getString("number").equals(request.query("number"))
                        || entry.getString("userId").equals(request.query("id"))) {
                    request.json(200, entry);
                    return;
                }
            }
            request.reply(404, "text/plain", "");
        });
        stub.route("/presence", (request, user) -> {
            JSONArray users = new JSONArray();
            JSONObject presence = data.getJSONObject("presence").getJSONObject("status");
            for (String id : request.query("ids").split(",")) {
                if (presence != null && presence.has(id)) {
                    users.put(new JSONObject().put("id", id).put("status", presence.getString(id)));
                }
            }
            request.json(200, new JSONObject().put("users", users));
        });
        stub.route("/xsi/profile", (request, user) -> {
            String name = user.getString("user");
            request.json(200, new JSONObject()
                    .putOpt("callPullInfo", data.getJSONObject("callPull").optJSONObject(name))
                    .putOpt("voicemail", data.getJSONObject("voicemail").optJSONObject(name)));
        });
        // GET: the room of a user; POST: sets whether the user is in the room's call.
        stub.route("/xsi/rooms", (request, user) -> {
            JSONArray rooms = data.optJSONArray("rooms");
            for (int i = 0; rooms != null && i < rooms.length(); i++) {
                JSONObject room = rooms.getJSONObject(i);
                if (room.getString("userId").equals(request.query("userId"))
                        || room.getString("roomId").equals(request.query("roomId"))) {
                    if ("POST".equals(request.exchange.getRequestMethod())) {
                        room.put("active", Boolean.parseBoolean(request.query("active")));
                    }
                    request.json(200, room);
                    return;
                }
            }
            request.reply(404, "text/plain", "");
        });
        // POST number=: places a call of the user (400 without a number); POST id= with action=end (the far end
        // hangs up), transfer or add (number=): ends, transfers or adds a participant to a call of the user;
        // GET: the user's calls, newest first.
        stub.route("/xsi/calls", (request, user) -> {
            synchronized (data) {
                JSONObject calls = data.getJSONObject("calls");
                JSONArray placed = calls.getJSONArray("placed");
                String number = request.query("number");
                String placer = user.getString("user");
                if ("GET".equals(request.exchange.getRequestMethod())) {
                    JSONArray newest = new JSONArray();
                    for (int i = placed.length() - 1; i >= 0; i--) {
                        if (placed.getJSONObject(i).getString("user").equals(placer)) {
                            newest.put(placed.get(i));
                        }
                    }
                    request.json(200, new JSONObject().put("calls", newest));
                } else if (request.query("id") != null) {
                    for (int i = 0; i < placed.length(); i++) {
                        JSONObject call = placed.getJSONObject(i);
                        if (call.getString("id").equals(request.query("id")) && call.getString("user").equals(placer)) {
                            String action = request.query("action");
                            if ("add".equals(action)) {
                                call.append("participants", number);
                            } else {
                                call.put("active", false).putOpt("transferredTo", "transfer".equals(action) ? number : null);
                            }
                            request.json(200, call);
                            return;
                        }
                    }
                    request.reply(404, "text/plain", "");
                } else if (number == null || number.isEmpty()) {
                    request.reply(400, "text/plain", "no number");
                } else {
                    JSONObject call = new JSONObject().put("id", "call" + (placed.length() + 1)).put("user", placer)
                            .put("number", number).put("type", request.query("type"))
                            .put("canAddParticipants", calls.getBoolean("conferenceAllowed")).put("active", true);
                    placed.put(call);
                    request.json(200, call);
                }
            }
        });
    }
}
