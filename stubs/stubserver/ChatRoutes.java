/*
 * Stand-in for the chat service's identity (CI) server, which cannot be had: "identity/me" names the chat
 * account (of the "chat" accounts of stubs/data/server.json) of the user whose session token (handed out by
 * the login route) is sent, and lists the other accounts as the people the user may chat with. A token the
 * login route did not hand out, or a user without a chat account, is refused (401).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatRoutes {

    private ChatRoutes() {
    }

    public static void register(StubServer stub) {
        stub.route("/identity/me", (request, user) -> {
            JSONArray accounts = stub.data().getJSONObject("chat").getJSONArray("accounts");
            JSONObject me = null;
            JSONArray people = new JSONArray();
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = new JSONObject(accounts.getJSONObject(i).toString());
                if (user.getString("user").equals(account.remove("user"))) {
                    me = account;
                } else {
                    people.put(account);
                }
            }
            if (me == null) {
                request.reply(401, "text/plain", "");
            } else {
                request.json(200, me.put("people", people));
            }
        });
    }
}
