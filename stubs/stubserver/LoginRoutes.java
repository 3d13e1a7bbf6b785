/*
 * Stand-in for the login side of the app's servers (XSI login, user profile, UMS configuration, SSO list,
 * password change, update check). Answers from the data file's "users", "config", "sso" and "update" entries
 * and from what it is sent: a login hands out a token only for a known user with the right password (else
 * 401); the profile, configuration and password change answer for the user of that token. The configuration's
 * "{server}" is this server's address (its pages, the chat's identity service, the branding's XSI server).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LoginRoutes {

    private final StubServer stub;

    private LoginRoutes(StubServer stub) {
        this.stub = stub;
    }

    public static void register(StubServer stub) {
        LoginRoutes routes = new LoginRoutes(stub);
        stub.route("/login", routes::login);
        stub.route("/profile", (r, user) -> r.json(200, user.getJSONObject("profile")));
        stub.route("/config", (r, user) -> r.reply(200, "application/json",
                stub.data().getJSONObject("config").toString().replace("{server}", stub.url())));
        stub.route("/password", LoginRoutes::changePassword);
        stub.route("/sso", r -> r.json(200, stub.data().optJSONArray("sso")));
        stub.route("/update", routes::update);
    }

    /** The user whose user id or number is sent, with the right password: a new token. */
    private void login(StubServer.Request r) throws Exception {
        JSONObject sent = new JSONObject(r.body);
        JSONArray users = stub.data().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            boolean named = sent.optString("user").equals(user.getString("user"))
                    || sent.optString("user").equals(user.optString("number"));
            if (named && sent.optString("password").equals(user.getString("password"))) {
                r.json(200, stub.signIn(user));
                return;
            }
        }
        r.json(401, new JSONObject().put("error", "wrong user or password"));
    }

    /** Sets the user's new password, which does not expire yet, when the current one sent is right (else 403). */
    private static void changePassword(StubServer.Request r, JSONObject user) throws Exception {
        JSONObject sent = new JSONObject(r.body);
        if (!sent.optString("currentPassword").equals(user.getString("password"))) {
            r.json(403, new JSONObject().put("error", "wrong current password"));
            return;
        }
        user.put("password", sent.getString("newPassword"));
        user.getJSONObject("profile").remove("passwordExpiresDays");
        r.json(200, new JSONObject());
    }

    /** Whether the data's latest version is newer than the version sent. */
    private void update(StubServer.Request r) throws Exception {
        JSONObject update = stub.data().getJSONObject("update");
        String latest = update.getString("latestVersion");
        r.json(200, new JSONObject(update.toString()).put("updateAvailable", compare(latest, r.query("version")) > 0));
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = (b == null ? "0" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }
}
