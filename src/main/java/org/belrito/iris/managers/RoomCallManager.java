/*
 * Keeps the set of room ids whose call the user is in, and posts each join or leave to the XSI
 * server on the io scheduler. Every change raises a change counter and a pending count. A server
 * answer, or a state fetched elsewhere with the counter value read at its start, is applied only
 * if no change was asked for since, so a late answer cannot undo a newer local choice.
 */
package org.belrito.iris.managers;

import com.belrito.android.logging.AppLogger;

import org.belrito.iris.http.ApiClient;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import io.reactivex.schedulers.Schedulers;

/** The rooms whose call the user is in. */
public class RoomCallManager {

    private static RoomCallManager instance;

    private final Set<String> activeRooms = new HashSet<>();
    /** The joins and leaves asked for so far. */
    private int changes;
    /** The joins and leaves not yet answered. */
    private int pending;

    public static synchronized RoomCallManager getInstance() {
        if (instance == null) {
            instance = new RoomCallManager();
        }
        return instance;
    }

    public synchronized boolean isRoomActive(String roomId) {
        return activeRooms.contains(roomId);
    }

    public synchronized void setRoomActive(String roomId, boolean active) {
        if (active) {
            activeRooms.add(roomId);
        } else {
            activeRooms.remove(roomId);
        }
    }

    /** -1 while a join or leave waits for its answer: a fetch begun then may be answered before it. */
    public synchronized int getChanges() {
        // Example: with changes at 4 and one join still unanswered this returns -1; changes is
        // never negative, so -1 never matches in setFetchedRoomActive and such a fetch is ignored.
        return pending > 0 ? -1 : changes;
    }

    /** A state the server answered counts unless a join or leave was asked for after its request began, or was unanswered then. */
    public synchronized void setFetchedRoomActive(String roomId, boolean active, int changesAtFetch) {
        // Example: a fetch that read 4, answered after a leave raised changes to 5, is dropped.
        if (changesAtFetch == changes) {
            setRoomActive(roomId, active);
        }
    }

    /** Joins the room's call, here and on the XSI server. */
    public void joinRoom(String roomId) {
        setRoomCall(roomId, true);
    }

    /** Leaves the room's call, here and on the XSI server. */
    public void leaveRoom(String roomId, boolean silent) {
        setRoomCall(roomId, false);
    }

    /** Sets the state here at once; the server's answer then counts unless a later join or leave came first. */
    private void setRoomCall(String roomId, boolean active) {
        int change;
        synchronized (this) {
            // The local state changes before the request, so callers see it at once; change is
            // this request's number.
            change = ++changes;
            pending++;
            setRoomActive(roomId, active);
        }
        Schedulers.io().scheduleDirect(() -> {
            try {
                // A blocking call on an io thread; the answer's active flag, not the requested
                // one, decides the final state.
                JSONObject room = ApiClient.getInstance().xsi("POST", "xsi/rooms", "roomId", roomId, "active", String.valueOf(active));
                // With no answer the state stays as it was set locally.
                if (room != null) {
                    setFetchedRoomActive(roomId, room.optBoolean("active"), change);
                }
            } catch (IOException e) {
                // On IOException the local state stays as it was set before the request.
                AppLogger.error("RoomCallManager", "Room " + roomId + " not " + (active ? "joined" : "left"), e);
            } finally {
                // A lambda's this is the enclosing manager, so this locks the same object as the
                // rest of the class. pending drops whether the call succeeded, failed or returned
                // null.
                synchronized (this) {
                    pending--;
                }
            }
        });
    }
}
