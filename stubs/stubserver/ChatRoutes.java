/*
 * Stand-in for the chat service's identity (CI) server, which cannot be had: "identity/me" names the account
 * of the bearer token sent, from the "chat" accounts of stubs/data/server.json, and lists the other accounts
 * (without their tokens) as the people the user may chat with. An unknown or missing token is refused (401).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatRoutes {

    private ChatRoutes() {
    }

    public static void register(StubServer stub) {
        stub.route("/identity/me", request -> {
            String auth = request.header("Authorization");
            JSONArray accounts = stub.data().getJSONObject("chat").getJSONArray("accounts");
            JSONObject me = null;
            JSONArray people = new JSONArray();
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = new JSONObject(accounts.getJSONObject(i).toString());
                if (auth != null && auth.equals("Bearer " + account.remove("token"))) {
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
