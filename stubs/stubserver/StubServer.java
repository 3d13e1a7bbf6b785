/*
 * Stand-in for the app's servers (the XSI, UMS and configuration servers, the web call-settings page, the SSO
 * list and the update check), which cannot be had here. It runs the JDK's HTTP server on 127.0.0.1 and answers
 * from the data file stubs/data/server.json and from what it is sent. Each server area's routes live in a class of
 * this package that registers them in start(); a route of a signed-in user answers for the user of the session
 * token it is sent (route(String, UserRoute)) and refuses a missing or expired one.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class StubServer {

    /** A route's answer to one request. */
    public interface Route {
        void handle(Request request) throws Exception;
    }

    /** A route's answer to one request of a signed-in user (the "users" entry of the token sent). */
    public interface UserRoute {
        void handle(Request request, JSONObject user) throws Exception;
    }

    /** One request and its answer. */
    public static final class Request {
        public final HttpExchange exchange;
        public final String body;

        Request(HttpExchange exchange, String body) {
            this.exchange = exchange;
            this.body = body;
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String query(String name) {
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    if (kv[0].equals(name)) {
                        return kv.length > 1 ? java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                    }
                }
            }
            return null;
        }

        public void reply(int status, String contentType, String text) throws IOException {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }

        public void json(int status, Object json) throws IOException {
            reply(status, "application/json", String.valueOf(json));
        }
    }

    private final HttpServer server;
    private final JSONObject data;
    /** The tokens handed out: token -> {"user", "expiry" (s)}. */
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();

    private StubServer(HttpServer server, JSONObject data) {
        this.server = server;
        this.data = data;
    }

    /** Starts the server on a free port of 127.0.0.1 with the routes of every area. */
    public static StubServer start() throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("stubs", "data", "server.json")), StandardCharsets.UTF_8);
        StubServer stub = new StubServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), new JSONObject(text));
        LoginRoutes.register(stub);
        WebRoutes.register(stub);
        ChatRoutes.register(stub);
        CallRoutes.register(stub);
        PresenceRoutes.register(stub);
        NavigationRoutes.register(stub);
        stub.server.start();
        return stub;
    }

    /** The data file's content; routes read and change it. */
    public JSONObject data() {
        return data;
    }

    /** The server's base address, ending in a slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void route(String path, Route route) {
        server.createContext(path, exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                route.handle(new Request(exchange, body.toString(StandardCharsets.UTF_8.name())));
            } catch (Exception e) {
                new Request(exchange, "").reply(500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
    }

    /** A new token for the user, valid for the user's tokenLifetimeHours: {"token", "tokenExpiry" (s)}. */
    public JSONObject signIn(JSONObject user) throws Exception {
        String token = UUID.randomUUID().toString();
        long expiry = System.currentTimeMillis() / 1000 + user.optLong("tokenLifetimeHours", 720) * 3600;
        sessions.put(token, new JSONObject().put("user", user).put("expiry", expiry));
        return new JSONObject().put("token", token).put("tokenExpiry", expiry);
    }

    /** A route that answers for the user of the bearer token sent; a missing, unknown or expired token gets 401. */
    public void route(String path, UserRoute route) {
        route(path, request -> {
            String auth = request.header("Authorization");
            JSONObject session = auth != null ? sessions.get(auth.replace("Bearer ", "")) : null;
            if (session == null || session.getLong("expiry") <= System.currentTimeMillis() / 1000) {
                request.json(401, new JSONObject().put("error", "not signed in"));
            } else {
                route.handle(request, session.getJSONObject("user"));
            }
        });
    }

    public void stop() {
        server.stop(0);
    }
}
