/*
 * Singleton holding separate pieces of state behind its own lock: ContentObserver instances told
 * of changes by notifyChange, and State objects looked up by id with a linear scan. submit is the
 * task entry point, and only task id 207 has an effect there. The class also reads the default
 * outgoing call option from the server configuration and shows a sign-out confirmation that ends
 * in a local broadcast.
 */
package org.belrito.iris.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.session.AppSession;
import org.belrito.iris.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/** Connection states shown to the user, tasks for the connection, and observers of contact changes. */
public class ConnectionStateMonitor {

    private static ConnectionStateMonitor instance;

    private final List<State> states = new ArrayList<>();
    /**
     * Guarded by this; registerObserver refuses duplicates, so each observer is told once per
     * change.
     */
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

    /** Tells every registered observer of a change, e.g. "observer:vcardupdate" after new server data. */
    public void notifyChange(Uri uri) {
        List<ContentObserver> current;
        // The copy is taken under the lock and the observers are called outside it, so observer
        // code never runs while the lock is held, and an observer may register or unregister
        // during dispatch without disturbing this loop.
        synchronized (this) {
            current = new ArrayList<>(observers);
        }
        for (ContentObserver observer : current) {
            // selfChange is false; dispatchChange runs onChange on the observer's handler if it
            // has one, otherwise on this thread.
            observer.dispatchChange(false, uri);
        }
    }

    /**
     * Returns the first State whose id matches, or null when none does.
     */
    public synchronized State find(int id) {
        for (State state : states) {
            if (state.getId() == id) {
                return state;
            }
        }
        return null;
    }

    /**
     * List.remove uses equals, which State does not override, so only this very object goes, not
     * another State with the same id.
     */
    public synchronized void remove(State state) {
        states.remove(state);
    }

    public Task createTask(int id) {
        // Only builds the Task; nothing happens until it is passed to submit.
        return new Task(id);
    }

    /**
     * Runs a task on the connection: 207 registers VoIP while the outgoing call option is VoIP (3) and
     * the configuration makes VoIP available, and unregisters it otherwise.
     */
    public void submit(Task task) {
        // Any other id is ignored. Example: with VoIP available and option 3, registered becomes
        // true; with option 0 it becomes false even though VoIP is available.
        if (task.getId() == 207) {
            AppSession.getInstance().setVoipRegistered(AppUtils.isVoipAvailable()
                    && CallSettings.getInstance().getOutgoingCallOption() == 3);
        }
    }

    /** Drops the state kept for the given outgoing call option. */
    public synchronized void clearCallOption(int option) {
        // find is synchronized on the same object and the lock is reentrant, so the lookup and the
        // removal happen as one step.
        State state = find(option);
        if (state != null) {
            states.remove(state);
        }
    }

    /** The outgoing call option the server's configuration starts with (0 before it arrives). */
    public int getDefaultOutgoingCallOption() {
        ConfigDetailsBean config = AppUtils.getConfigDetails();
        // Read on every call, so the value follows the latest configuration applied.
        return config != null ? config.getDefaultOutgoingCallOption() : 0;
    }

    /** Asks the user to confirm, then sends the sign-out broadcast the home screen handles. */
    public void confirmSignOut(Activity activity) {
        // The broadcast goes through LocalBroadcastManager, so only receivers registered in this
        // process hear it; Cancel just closes the dialog.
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
