/*
 * Fetches the user's pending notifications as a JSON array, replaces the held list with one
 * Conversation2 per item, and tells each registered NavigationListener. The fetch runs on the
 * RxJava io scheduler, and because no observeOn is set, parsing and the listener calls stay on
 * that thread. The list and the listeners are guarded by the instance lock, which is released
 * before any listener is called.
 */
package org.belrito.iris.managers;

import com.belrito.android.logging.AppLogger;

import org.belrito.iris.datamodel.Conversation2;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.listeners.NavigationListener;
import org.belrito.iris.util.Preferences;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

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

    /** The notifications held, in the server's order. */
    public synchronized List<Conversation2> getNotifications() {
        return new ArrayList<>(notifications);
    }

    public synchronized void addListener(NavigationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(NavigationListener listener) {
        listeners.remove(listener);
    }

    /** Fetches the user's pending notifications from the server; the listeners hear the latest (null: none). */
    public void onNetworkAvailable() {
        // The user comes from preferences with an empty default, so a missing user still sends the
        // request with an empty user value. A failed call or an unparsable body goes to the error
        // handler and leaves the held list unchanged.
        Observable.fromCallable(() -> new JSONArray(ApiClient.getInstance()
                .call("ums/notifications?user=" + Preferences.getString(ApiClient.KEY_USER, ""), null)))
                .subscribeOn(Schedulers.io())
                .subscribe(this::setNotifications, e -> AppLogger.error("NotificationManager2", "Notifications not fetched", e));
    }

    private void setNotifications(JSONArray list) throws Exception {
        // Ends as the last item of the array, so listeners hear the last one in server order; an
        // empty array leaves null.
        Conversation2 latest = null;
        List<NavigationListener> told;
        synchronized (this) {
            notifications.clear();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                // title is required, so an item without it throws: the update stops part-way with
                // only the earlier items held, and no listener is told. A missing type gives 0.
                latest = new Conversation2(item.getString("title"), item.optInt("type"));
                notifications.add(latest);
            }
            // Listeners are copied under the lock and called outside it, so a listener may add or
            // remove listeners while being told.
            told = new ArrayList<>(listeners);
        }
        for (NavigationListener listener : told) {
            listener.onConversationChanged(latest);
        }
    }

    /**
     * Listeners are also dropped, so none is told of anything again until it is added back.
     */
    public synchronized void reset() {
        notifications.clear();
        listeners.clear();
    }
}
