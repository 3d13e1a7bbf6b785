package org.belrito.iris.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.redcentric.connect_mobile.R;

import java.util.ArrayList;
import java.util.List;

/** Connection states shown to the user, tasks for the connection, and observers of contact changes. */
public class ConnectionStateMonitor {

    private static ConnectionStateMonitor instance;

    private final List<State> states = new ArrayList<>();
    private final List<ContentObserver> observers = new ArrayList<>();

    public static synchronized ConnectionStateMonitor getInstance() {
        if (instance == null) {
            instance = new ConnectionStateMonitor();
        }
        return instance;
    }

    public synchronized void registerObserver(ContentObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public synchronized void unregisterObserver(ContentObserver observer) {
        observers.remove(observer);
    }

    /** Tells every registered observer of the change, on the observer's own handler. */
    public synchronized void notifyObservers(Uri uri) {
        for (ContentObserver observer : new ArrayList<>(observers)) {
            observer.dispatchChange(false, uri);
        }
    }

    public synchronized State find(int id) {
        for (State state : states) {
            if (state.getId() == id) {
                return state;
            }
        }
        return null;
    }

    public synchronized void remove(State state) {
        states.remove(state);
    }

    public Task createTask(int id) {
        return new Task(id);
    }

    /** Tasks run on the connection of a later issue: nothing runs them yet. */
    public void submit(Task task) {
    }

    /** Drops the state kept for the given outgoing call option. */
    public synchronized void clearCallOption(int option) {
        State state = find(option);
        if (state != null) {
            states.remove(state);
        }
    }

    /** No outgoing call option is configured before the server settings of a later issue. */
    public int getDefaultOutgoingCallOption() {
        return 0;
    }

    /** Asks the user to confirm, then sends the sign-out broadcast the home screen handles. */
    public void confirmSignOut(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.sign_out_confirm)
                .setPositiveButton(R.string.ok, (dialog, which) -> LocalBroadcastManager.getInstance(activity)
                        .sendBroadcast(new Intent("connect.app.SIGN_OUT")))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** A connection state, found by its id. */
    public static class State {
        private final int id;

        public State(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /** A request to the connection, found by its id. */
    public static class Task {
        private final int id;

        public Task(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
