package org.belrito.iris.managers;

import java.util.HashSet;
import java.util.Set;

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

    public synchronized void leaveRoom(String roomId, boolean silent) {
        activeRooms.remove(roomId);
    }
}
