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

import org.belrito.iris.managers.ConfigManager;
import org.belrito.iris.managers.ConnectionStateMonitor;
import org.belrito.iris.managers.PresenceFormatter;
import org.belrito.iris.managers.UserSession;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Preferences;

import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The client of the UMS server: messages, presence, room info and the session.
 * Requests go to the server address setting ("uServerAdd"); without one none is sent and no callback runs.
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

    /** The UMS requests at the server address setting, or null while none is set. */
    private UmsService umsService() {
        String server = Preferences.getString("uServerAdd", null);
        if (TextUtils.isEmpty(server)) {
            AppLogger.error("ApiClient", "No server address: request skipped");
            return null;
        }
        return UmsService.create(server.endsWith("/") ? server : server + "/", getHttpClient());
    }

    /** Fetches the messages since the last sync and keeps the server's sync time for the next one. */
    public void getMessages(long lastSyncTime, Callback<MessageResponse> callback) {
        UmsService service = umsService();
        if (service != null) {
            service.messages(getUserId(), lastSyncTime).enqueue(new Callback<MessageResponse>() {
                @Override
                public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                    if (response.body() != null) {
                        Preferences.putLong("lastSyncTime", response.body().getSyncTime());
                    }
                    if (callback != null) {
                        callback.onResponse(call, response);
                    }
                }

                @Override
                public void onFailure(Call<MessageResponse> call, Throwable t) {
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
            service.presence(getUserId()).enqueue(new PresenceCallback(callback, false));
        }
    }

    /** Fetches the server's data for the user, then tells the observers of contact changes. */
    public void refresh(Callback callback) {
        UmsService service = umsService();
        if (service != null) {
            service.data(getUserId()).enqueue(new PresenceCallback(callback, true));
        }
    }

    /** Completes the observer at once: no room info is fetched yet. */
    public void refreshRoomInfo(XsiContact contact, DisposableObserver<Object> observer) {
        Observable.empty().subscribe(observer);
    }

    public void syncMessages() {
        getMessages(Preferences.getLastSyncTime(), null);
    }

    public void fetchAll() {
        refresh(null);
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

    /** Keeps the presence of an answer, tells the observers when asked, then the caller's callback. */
    private static final class PresenceCallback implements Callback<PresenceInfoResponse> {
        private final Callback<PresenceInfoResponse> callback;
        private final boolean notifyObservers;

        PresenceCallback(Callback<PresenceInfoResponse> callback, boolean notifyObservers) {
            this.callback = callback;
            this.notifyObservers = notifyObservers;
        }

        @Override
        public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
            if (response.body() != null) {
                PresenceFormatter.getInstance().update(response.body().getUsers());
                if (notifyObservers) {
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
            AppLogger.error("ApiClient", "Presence request failed", t);
            if (callback != null) {
                callback.onFailure(call, t);
            }
        }
    }
}
