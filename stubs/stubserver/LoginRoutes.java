/*
 * Stand-in for the login side of the app's servers (XSI login, user profile, UMS configuration, SSO list,
 * update check). Answers from the data file's "users", "config", "sso" and "update" entries and from what it
 * is sent: a login hands out a token only for a known user with the right password (else 401), and the
 * profile and configuration answer only to that token; the configuration's "{server}" is this server's address.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class LoginRoutes {

    private final StubServer stub;
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();

    private LoginRoutes(StubServer stub) {
        this.stub = stub;
    }

    public static void register(StubServer stub) {
        LoginRoutes routes = new LoginRoutes(stub);
        stub.route("/login", routes::login);
        stub.route("/profile", r -> routes.forUser(r, user -> user.getJSONObject("profile")));
        // The configuration names the stand-in's own pages by its address ("{server}" in the data file).
        stub.route("/config", r -> routes.forUser(r, user -> stub.data().getJSONObject("config").toString()
                .replace("{server}", stub.url())));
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
                String token = UUID.randomUUID().toString();
                sessions.put(token, user);
                long expiry = System.currentTimeMillis() / 1000 + user.optLong("tokenLifetimeHours", 720) * 3600;
                r.json(200, new JSONObject().put("token", token).put("tokenExpiry", expiry));
                return;
            }
        }
        r.json(401, new JSONObject().put("error", "wrong user or password"));
    }

    private interface Answer {
        Object of(JSONObject user) throws Exception;
    }

    private void forUser(StubServer.Request r, Answer answer) throws Exception {
        String auth = r.header("Authorization");
        JSONObject user = auth != null ? sessions.get(auth.replace("Bearer ", "")) : null;
        if (user == null) {
            r.json(401, new JSONObject().put("error", "not signed in"));
        } else {
            r.json(200, answer.of(user));
        }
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
