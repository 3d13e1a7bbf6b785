package org.belrito.iris.http;

import android.app.Activity;
import android.content.Context;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.model.XsiContact;

import org.belrito.iris.managers.ConfigManager;
import org.belrito.iris.managers.UserSession;

import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;
import okhttp3.OkHttpClient;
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
