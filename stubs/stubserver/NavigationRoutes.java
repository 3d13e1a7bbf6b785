/*
 * Stand-in for the UMS server's pending notifications (NotificationManager2.onNetworkAvailable). It answers
 * the "notifications" entry of stubs/data/server.json for the user of the token sent: that user's list, empty
 * for a user with none.
 */
package stubserver;

import org.json.JSONArray;

public final class NavigationRoutes {

    private NavigationRoutes() {
    }

    public static void register(StubServer stub) {
        stub.route("/ums/notifications", (request, user) -> {
            JSONArray list = stub.data().getJSONObject("notifications").optJSONArray(user.getString("user"));
            request.json(200, list != null ? list : new JSONArray());
        });
    }
}
