/*
 * Stand-in for the login-token service and the web pages of the app's servers (the web call-settings page and
 * the pages web links open), which cannot be had here. Pages, moved pages and failing pages come from the "web"
 * entry of stubs/data/server.json; tokens are issued per user, to a valid session token of that user only
 * (403 for another user's id), and kept in its "webTokens" entry.
 */
package stubserver;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

/** Routes: GET /loginToken?userId=, POST /web/<page> (settings: JSON in, HTML out), GET /web/<page>?... */
public final class WebRoutes {

    private WebRoutes() {
    }

    public static void register(StubServer stub) throws Exception {
        JSONObject web = stub.data().getJSONObject("web");
        JSONObject tokens = stub.data().getJSONObject("webTokens");
        stub.route("/loginToken", (request, user) -> {
            String userId = request.query("userId");
            if (TextUtils.isEmpty(userId)) {
                request.reply(400, "text/plain", "userId missing");
                return;
            }
            if (!userId.equals(user.getJSONObject("profile").getString("userId"))) {
                request.reply(403, "text/plain", "not the user of the token");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(userId, token);
            request.json(200, new JSONObject().put("token", token));
        });
        stub.route("/web/", request -> {
            String page = request.exchange.getRequestURI().getPath().substring("/web/".length());
            String moved = web.getJSONObject("moved").optString(page, null);
            int failing = web.getJSONObject("failing").optInt(page, 0);
            String title = web.getJSONObject("pages").optString(page, null);
            if (moved != null) {
                request.exchange.getResponseHeaders().set("Location", "http://" + request.header("Host") + "/web/" + moved);
                request.reply(302, "text/plain", "");
            } else if (failing != 0) {
                request.reply(failing, "text/plain", page + " failed");
            } else if (title == null) {
                request.reply(404, "text/plain", page + " not found");
            } else if ("POST".equals(request.exchange.getRequestMethod())) {
                settingsPage(request, tokens, title);
            } else {
                request.reply(200, "text/html", "<html><body><h1>" + title + "</h1><p>"
                        + TextUtils.htmlEncode(String.valueOf(request.exchange.getRequestURI().getRawQuery()))
                        + "</p></body></html>");
            }
        });
    }

    /** Checks the token sent for the user and answers a page built from the posted settings request. */
    private static void settingsPage(StubServer.Request request, JSONObject tokens, String title) throws Exception {
        JSONObject sent = new JSONObject(request.body);
        String userId = sent.optString("userId");
        if (!("BroadWorksSSO " + tokens.optString(userId, "-")).equals(sent.optString("authorization"))) {
            request.reply(401, "text/plain", "token not valid for " + userId);
            return;
        }
        String cookie = request.header("Cookie");
        int visits = cookie != null && cookie.startsWith("visits=") ? Integer.parseInt(cookie.substring(7)) + 1 : 1;
        request.exchange.getResponseHeaders().add("Set-Cookie", "visits=" + visits + "; Max-Age=3600; Path=/");
        StringBuilder html = new StringBuilder("<html><body><h1>").append(title).append("</h1><p>")
                .append(TextUtils.htmlEncode(userId)).append(' ').append(sent.optString("platform"))
                .append(" visit ").append(visits).append("</p><ul>");
        JSONArray services = sent.optJSONArray("services");
        for (int i = 0; services != null && i < services.length(); i++) {
            JSONObject service = services.getJSONObject(i);
            if (service.optBoolean("visible")) {
                html.append("<li>").append(TextUtils.htmlEncode(service.optString("name"))).append("</li>");
            }
        }
        request.reply(200, "text/html", html.append("</ul></body></html>").toString());
    }
}
