package org.belrito.iris.managers;

import com.belrito.android.umslibrary.response.MessageResponse;

import org.belrito.iris.datamodel.Conversation2;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.listeners.NavigationListener;
import org.belrito.iris.util.Preferences;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** The conversation notifications shown in the side menu, and the listeners told of changes. */
public class NotificationManager2 {

    private static NotificationManager2 instance;

    private final List<Conversation2> notifications = new ArrayList<>();
    private final List<NavigationListener> listeners = new ArrayList<>();

    public static synchronized NotificationManager2 getInstance() {
        if (instance == null) {
            instance = new NotificationManager2();
        }
        return instance;
    }

    public synchronized int getCount() {
        return notifications.size();
    }

    public synchronized void addListener(NavigationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The messages that arrived while offline become notifications; the listeners are told of each (main thread). */
    public void onNetworkAvailable() {
        ApiClient.getInstance().getMessages(Preferences.getLastSyncTime(), new Callback<MessageResponse>() {
            @Override
            public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                for (String sender : response.body() != null ? response.body().getSenders() : new ArrayList<String>()) {
                    add(new Conversation2(sender, 0));
                }
            }

            @Override
            public void onFailure(Call<MessageResponse> call, Throwable t) {
            }
        });
    }

    private void add(Conversation2 conversation) {
        List<NavigationListener> told;
        synchronized (this) {
            notifications.add(conversation);
            told = new ArrayList<>(listeners);
        }
        for (NavigationListener listener : told) {
            listener.onConversationChanged(conversation);
        }
    }

    public synchronized void reset() {
        notifications.clear();
        listeners.clear();
    }
}
