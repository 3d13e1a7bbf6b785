package org.belrito.iris.managers;

import com.belrito.android.logging.AppLogger;

import org.belrito.iris.http.ApiClient;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import io.reactivex.schedulers.Schedulers;

/** The rooms whose call the user is in. */
public class RoomCallManager {

    private static RoomCallManager instance;

    private final Set<String> activeRooms = new HashSet<>();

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

    /** Leaves the room's call, here and on the XSI server. */
    public synchronized void leaveRoom(String roomId, boolean silent) {
        activeRooms.remove(roomId);
        Schedulers.io().scheduleDirect(() -> {
            try {
                ApiClient.getInstance().xsi("POST", "xsi/rooms", "roomId", roomId, "active", "false");
            } catch (IOException e) {
                AppLogger.error("RoomCallManager", "Leaving room " + roomId + " failed", e);
            }
        });
    }
}
