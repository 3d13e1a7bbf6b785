package org.belrito.iris.http;

import android.app.Activity;
import android.content.Context;

import com.belrito.android.logging.AppLogger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.model.XsiContact;

import org.belrito.iris.managers.ConfigManager;
import org.belrito.iris.managers.RoomManager;
import org.belrito.iris.managers.UserSession;
import org.belrito.iris.managers.XsiProfileManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Preferences;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import retrofit2.Callback;

/**
 * The client of the UMS server: messages, presence, room info and the session. Every request goes to the
 * server address the user entered at login (preference {@link #KEY_SERVER}) and carries the session token.
 * Messages, presence and room requests come with later issues; until then none is sent and no callback runs.
 */
public class ApiClient {

    /** The server address setting: the base URL every request is built on. */
    public static final String KEY_SERVER = "uServerAdd";
    /** The stored session: user (or number), password, token, token expiry (s) and the logged-in flag. */
    public static final String KEY_USER = "userName";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_TOKEN = "accessToken";
    public static final String KEY_TOKEN_EXPIRY = "tokenExpiry";
    public static final String KEY_LOGGED_IN = "loggedIn";

    /** A request the server refused, with its HTTP status (401: wrong user or password). */
    public static class HttpError extends IOException {
        public final int code;

        public HttpError(int code, String message) {
            super(code + " " + message);
            this.code = code;
        }
    }

    private static ApiClient instance;

    private OkHttpClient httpClient;

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    public synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        return httpClient;
    }

    /**
     * Sends an XSI request (path and query name/value pairs) to the server address setting and returns
     * its JSON answer; null when there is no server address or the server knows nothing (404).
     */
    public JSONObject xsi(String method, String path, String... query) throws IOException {
        String server = Preferences.getString(KEY_SERVER, null);
        if (server == null) {
            return null;
        }
        HttpUrl.Builder url = HttpUrl.get(server).newBuilder().addPathSegments(path);
        for (int i = 0; i + 1 < query.length; i += 2) {
            url.addQueryParameter(query[i], query[i + 1]);
        }
        RequestBody body = "GET".equals(method) ? null : RequestBody.create(null, new byte[0]);
        try (okhttp3.Response response = getHttpClient().newCall(new Request.Builder()
                .url(url.build()).method(method, body).build()).execute()) {
            if (response.code() == 404) {
                return null;
            }
            if (!response.isSuccessful()) {
                throw new IOException("XSI " + path + ": " + response.code());
            }
            return new JSONObject(response.body().string());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The request URL of the path on the server the user entered. */
    public static String url(String path) {
        String server = Preferences.getString(KEY_SERVER, "");
        return server.endsWith("/") ? server + path : server + "/" + path;
    }

    /** Sends the request (a body makes it a JSON POST) and returns the answer's text; blocks. */
    public String call(String path, String jsonBody) throws IOException {
        Request.Builder request = new Request.Builder().url(url(path));
        String token = Preferences.getString(KEY_TOKEN, null);
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        if (jsonBody != null) {
            request.post(RequestBody.create(MediaType.get("application/json"), jsonBody));
        }
        try (Response response = getHttpClient().newCall(request.build()).execute()) {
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

    public String getAvatarUrl() {
        return null;
    }

    public void getMessages(long lastSyncTime, Callback<MessageResponse> callback) {
    }

    public void fetchPresenceInfo(Callback<PresenceInfoResponse> callback) {
    }

    public void refresh(Callback callback) {
    }

    /** Completes the observer at once: no room info is fetched yet. */
    public void refreshRoomInfo(XsiContact contact, DisposableObserver<Object> observer) {
        Observable.empty().subscribe(observer);
    }

    public void syncMessages() {
    }

    /** Fetches, in the background, the user's XSI profile (call pull, voicemail) and own room. */
    public void fetchAll() {
        XsiProfileManager.getInstance().fetchXsiProfile().subscribeOn(Schedulers.io())
                .subscribe(profile -> { }, e -> AppLogger.error("ApiClient", "XSI profile not fetched", e));
        Schedulers.io().scheduleDirect(() -> {
            try {
                RoomManager.getInstance().fetchOwnRoom(getUserId());
            } catch (IOException e) {
                AppLogger.error("ApiClient", "Own room not fetched", e);
            }
        });
    }

    /** Drops the session token, so the next start asks for a login. */
    public void resetSession(Activity activity) {
        Preferences.remove(KEY_TOKEN);
        Preferences.remove(KEY_TOKEN_EXPIRY);
        AppUtils.setLoggedIn(false);
    }

    public void reinitialize() {
    }

    /** Ends the session: token, logged-in flag, profile and configuration. */
    public void logout(Context context) {
        resetSession(null);
        UserSession.getInstance().setUserProfile(null);
        ConfigManager.applyConfig(null);
    }

    public synchronized void reset() {
        httpClient = null;
    }
}
