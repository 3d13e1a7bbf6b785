package org.belrito.iris.managers;

import org.belrito.iris.datamodel.Conversation2;
import org.belrito.iris.listeners.NavigationListener;

import java.util.ArrayList;
import java.util.List;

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

    /** Pending notifications are fetched from the server of a later issue: nothing to fetch yet. */
    public void onNetworkAvailable() {
    }

    public synchronized void reset() {
        notifications.clear();
        listeners.clear();
    }
}
