package org.belrito.iris.http;

import android.app.Activity;
import android.content.Context;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.model.XsiContact;

import org.belrito.iris.managers.ConfigManager;
import org.belrito.iris.managers.UserSession;
import org.belrito.iris.util.Preferences;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import retrofit2.Callback;

/**
 * The client of the UMS server: messages, presence, room info and the session.
 * The requests are sent by the server client of a later issue; until then none is sent and no callback runs.
 */
public class ApiClient {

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
        String server = Preferences.getString("uServerAdd", null);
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

    public void fetchAll() {
    }

    public void resetSession(Activity activity) {
    }

    public void reinitialize() {
    }

    public void logout(Context context) {
    }

    public synchronized void reset() {
        httpClient = null;
    }
}
