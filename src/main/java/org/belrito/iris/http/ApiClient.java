/*
 * Sends requests to the server whose address is stored in preferences, in two ways: blocking
 * OkHttp requests through xsi and call, and asynchronous Retrofit requests on a service that
 * umsService builds for each request. Both ways share one lazily built OkHttpClient, whose
 * interceptor adds a Bearer header from the stored token. reset drops that client, so the next
 * getHttpClient builds a new one. Asynchronous answers go through callbacks that first store their
 * data (messages in the data manager, presence in the presence formatter) and only then pass the
 * response to the caller's callback. The session methods only clear preferences and shared
 * singletons and send nothing to the server.
 */
package org.belrito.iris.http;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.belrito.android.logging.AppLogger;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.model.XsiContact;

import com.redcentric.connect_mobile.R;

import org.belrito.iris.app.DataManager;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.managers.ConfigManager;
import org.belrito.iris.managers.ConnectionStateMonitor;
import org.belrito.iris.managers.PresenceFormatter;
import org.belrito.iris.managers.UserSession;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Preferences;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;

import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The client of the UMS server: messages, presence, room info and the session. Every request goes to the
 * server address the user entered at login (preference {@link #KEY_SERVER}); without one no UMS request is
 * sent and no callback runs. Every request of its HTTP client carries the session token. The rooms are the XSI
 * server's (RoomManager).
 */
public class ApiClient {

    /** The server address setting: the base URL every request is built on. */
    public static final String KEY_SERVER = "uServerAdd";
    /** The stored session: user (or number), password, token, token expiry (s) and the logged-in flag. */
    public static final String KEY_USER = "userName";
    public static final String KEY_PASSWORD = "password";
    /**
     * The interceptor reads this on every request, so a token stored or removed later applies
     * without rebuilding the client.
     */
    public static final String KEY_TOKEN = "accessToken";
    /**
     * Removed together with the token in resetSession.
     */
    public static final String KEY_TOKEN_EXPIRY = "tokenExpiry";
    public static final String KEY_LOGGED_IN = "loggedIn";

    /** A request the server refused, with its HTTP status (401: wrong user or password). */
    public static class HttpError extends IOException {
        /**
         * The status is kept apart from the message, so a caller can branch on it, such as 401,
         * without parsing the text.
         */
        public final int code;

        public HttpError(int code, String message) {
            // The message starts with the status: code 401 with body "denied" gives "401 denied".
            super(code + " " + message);
            this.code = code;
        }
    }

    /**
     * Created on the first getInstance and then shared by every caller in the process.
     */
    private static ApiClient instance;

    /**
     * Built on the first getHttpClient and dropped by reset; this class's requests, the Retrofit
     * services and RequestExecutor all use it.
     */
    private OkHttpClient httpClient;

    /**
     * Synchronized, so two threads calling it for the first time at once cannot create two
     * instances.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * Synchronized with reset, so the null check and the build run as one step against a
     * concurrent reset.
     */
    public synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            // Every request to the servers carries the session token, when there is one and it names no other.
            httpClient = new OkHttpClient.Builder().addInterceptor(chain -> {
                // Read when each request is sent, not when the client is built.
                String token = Preferences.getString(KEY_TOKEN, null);
                Request request = chain.request();
                // A request that already has an Authorization header keeps it, and with no stored
                // token the request goes out unchanged.
                return chain.proceed(token == null || request.header("Authorization") != null ? request
                        : request.newBuilder().header("Authorization", "Bearer " + token).build());
            }).build();
        }
        return httpClient;
    }

    /**
     * Sends an XSI request (path and query name/value pairs) to the server address setting and returns
     * its JSON answer; null when there is no server address or the server knows nothing (404).
     */
    public JSONObject xsi(String method, String path, String... query) throws IOException {
        // With no server address nothing is sent, and the caller gets null, as for a 404.
        String server = Preferences.getString(KEY_SERVER, null);
        if (server == null) {
            return null;
        }
        // addPathSegments splits the path on '/', so "xsi/calls" becomes two segments after any
        // path the server address already has.
        HttpUrl.Builder url = HttpUrl.get(server).newBuilder().addPathSegments(path);
        // The query is read as name/value pairs, and a trailing name without a value is dropped:
        // ("number", "123", "type") adds only number=123.
        for (int i = 0; i + 1 < query.length; i += 2) {
            url.addQueryParameter(query[i], query[i + 1]);
        }
        // OkHttp requires a body for POST and allows none for GET, so every method except GET
        // sends an empty body.
        RequestBody body = "GET".equals(method) ? null : RequestBody.create(null, new byte[0]);
        // try-with-resources closes the response and frees its connection on every path, including
        // the exceptions.
        try (okhttp3.Response response = getHttpClient().newCall(new Request.Builder()
                .url(url.build()).method(method, body).build()).execute()) {
            // A 404 counts as no answer rather than an error; CallManager and CallSessionProvider
            // turn this null into their own failure or empty result.
            if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            if (!response.isSuccessful()) {
                throw new IOException("XSI " + path + ": " + response.code());
            }
            // The body must be a JSON object; other text causes a JSONException, which is rethrown
            // as an IOException so callers handle one exception type.
            return new JSONObject(response.body().string());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The request URL of the path on the server the user entered. */
    public static String url(String path) {
        // A slash is added only when the address lacks one: "host/" and "host" both give
        // "host/config" for "config".
        String server = Preferences.getString(KEY_SERVER, "");
        return server.endsWith("/") ? server + path : server + "/" + path;
    }

    /** Sends the request (a body makes it a JSON POST) and returns the answer's text; blocks. */
    public String call(String path, String jsonBody) throws IOException {
        Request.Builder request = new Request.Builder().url(url(path));
        // Without a body the request stays a GET; with one it becomes a POST of JSON.
        if (jsonBody != null) {
            request.post(RequestBody.create(MediaType.get("application/json"), jsonBody));
        }
        try (okhttp3.Response response = getHttpClient().newCall(request.build()).execute()) {
            // The body is read before the status check, so the error text of a refused request
            // goes into the HttpError.
            String text = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                throw new HttpError(response.code(), text);
            }
            return text;
        }
    }

    public ConfigDetailsBean getConfigDetails() {
        return ConfigManager.getConfig();
    }

    public String getUserId() {
        return UserSession.getInstance().getUserId();
    }

    /** No avatar address is kept: the user's avatar is not uploaded again (ConversationController.onAvatarRefresh finds nothing cached). */
    public String getAvatarUrl() {
        return null;
    }

    /** The UMS requests at the server address setting, or null while none is set. */
    private UmsService umsService() {
        // An empty address counts as missing here, unlike in xsi, and each caller then skips its
        // request without calling its callback.
        String server = Preferences.getString(KEY_SERVER, null);
        if (TextUtils.isEmpty(server)) {
            AppLogger.error("ApiClient", "No server address: request skipped");
            return null;
        }
        // Retrofit needs a base URL ending in '/' so that relative paths such as "ums/presence"
        // are added to it; because a service is built for each request, a changed address applies
        // at once.
        return UmsService.create(server.endsWith("/") ? server : server + "/", getHttpClient());
    }

    /**
     * Fetches the messages since the last sync, saves them (a chat with their sender each) and keeps the
     * server's sync time for the next one.
     */
    public void getMessages(long lastSyncTime, Callback<MessageResponse> callback) {
        UmsService service = umsService();
        // Without a service nothing is sent and the callback gets neither onResponse nor
        // onFailure.
        if (service != null) {
            service.messages(getUserId(), lastSyncTime).enqueue(new Callback<MessageResponse>() {
                @Override
                public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                    // A response without a body, such as an error status, saves nothing and keeps
                    // the old sync time, but still reaches the caller.
                    if (response.body() != null) {
                        JSONArray messages = response.body().getMessages();
                        DataManager dataManager = ((IrisApp) AppUtils.getAppContext()).getDataManager();
                        for (int i = 0; i < messages.length(); i++) {
                            JSONObject message = messages.optJSONObject(i);
                            // optString gives "" and optLong gives 0 for a missing field, so a
                            // message with fields missing is still saved.
                            String from = message.optString("from");
                            long time = message.optLong("time");
                            dataManager.saveMessage(new MessageBean(message.optString("id"), from, "chat", message.optString("to"), from,
                                    message.optString("to"), message.optString("text"), from, 1, false, "", "", time, time));
                        }
                        // Stored only after every message of the answer has been saved.
                        Preferences.putLong("lastSyncTime", response.body().getSyncTime());
                    }
                    if (callback != null) {
                        callback.onResponse(call, response);
                    }
                }

                @Override
                public void onFailure(Call<MessageResponse> call, Throwable t) {
                    // Logged, then passed on unchanged; the stored sync time stays as it was.
                    AppLogger.error("ApiClient", "Message sync failed", t);
                    if (callback != null) {
                        callback.onFailure(call, t);
                    }
                }
            });
        }
    }

    /** Fetches the presence of the user and the contacts; the presence formatter keeps the answer. */
    public void fetchPresenceInfo(Callback<PresenceInfoResponse> callback) {
        UmsService service = umsService();
        if (service != null) {
            // No observers are notified for a plain presence fetch.
            service.presence(getUserId()).enqueue(new PresenceCallback(callback, false));
        }
    }

    /** Sets the user's presence status at the server; the presence formatter keeps the answer. */
    public void setPresence(String status, Callback<PresenceInfoResponse> callback) {
        UmsService service = umsService();
        if (service != null) {
            service.setPresence(status).enqueue(new PresenceCallback(callback, false));
        }
    }

    /** Fetches the server's data for the user, then tells the observers of contact changes. */
    public void refresh(Callback callback) {
        UmsService service = umsService();
        if (service != null) {
            // Only this request asks PresenceCallback to notify observers, because its answer
            // covers the contacts as well.
            service.data(getUserId()).enqueue(new PresenceCallback(callback, true));
        }
    }

    /** Completes the observer at once: the room's info is the XSI server's, which RoomManager fetches. */
    public void refreshRoomInfo(XsiContact contact, DisposableObserver<Object> observer) {
        // Observable.empty calls onComplete at once on the calling thread, and the contact is not
        // read.
        Observable.empty().subscribe(observer);
    }

    public void syncMessages() {
        // With a null callback only the saving and the sync-time update take place.
        getMessages(Preferences.getLastSyncTime(), null);
    }

    /** Fetches the server data for the user; the XSI profile and own room come with the account state. */
    public void fetchAll() {
        refresh(null);
    }

    /** Drops the session token, so the next start asks for a login. */
    public void resetSession(Activity activity) {
        // Only the token and its expiry are removed; the user name, password and server address
        // stay in preferences.
        Preferences.remove(KEY_TOKEN);
        Preferences.remove(KEY_TOKEN_EXPIRY);
        AppUtils.setLoggedIn(false);
    }

    /** Ends the session: token, logged-in flag, profile and configuration. */
    public void logout(Context context) {
        // The token goes first, so requests sent from here on carry no header; then the profile
        // and configuration are cleared.
        resetSession(null);
        UserSession.getInstance().setUserProfile(null);
        ConfigManager.applyConfig(null);
    }

    public synchronized void reset() {
        // The next getHttpClient builds a new client; requests already sent keep running on the
        // old one.
        httpClient = null;
    }

    /** Keeps the presence of an answer, tells the observers when asked, then the caller's callback. */
    private static final class PresenceCallback implements Callback<PresenceInfoResponse> {
        private final Callback<PresenceInfoResponse> callback;
        /**
         * true only for refresh, whose answer covers the contacts.
         */
        private final boolean notifyObservers;

        PresenceCallback(Callback<PresenceInfoResponse> callback, boolean notifyObservers) {
            this.callback = callback;
            this.notifyObservers = notifyObservers;
        }

        @Override
        public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
            // Only an answer with a body updates the presence and notifies; the caller's callback
            // runs in either case.
            if (response.body() != null) {
                PresenceFormatter.getInstance().update(response.body().getUsers());
                if (notifyObservers) {
                    // Observers registered for the URI named by the vcardupdate string resource
                    // are told.
                    ConnectionStateMonitor.getInstance().notifyChange(
                            Uri.parse(AppUtils.getAppContext().getString(R.string.vcardupdate)));
                }
            }
            if (callback != null) {
                callback.onResponse(call, response);
            }
        }

        @Override
        public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
            // The presence formatter keeps its earlier data when a request fails.
            AppLogger.error("ApiClient", "Presence request failed", t);
            if (callback != null) {
                callback.onFailure(call, t);
            }
        }
    }
}
