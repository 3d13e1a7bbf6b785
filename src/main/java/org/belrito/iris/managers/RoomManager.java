package org.belrito.iris.managers;

import com.belrito.android.xsilibrary.model.XsiContact;

/** The users' meeting rooms. Room data comes from the server of a later issue; none is known yet. */
public class RoomManager {

    private static RoomManager instance;

    public static synchronized RoomManager getInstance() {
        if (instance == null) {
            instance = new RoomManager();
        }
        return instance;
    }

    public int getRoomType(String userId) {
        return 0;
    }

    public String getWebexUrl(String roomId, String userId) {
        return null;
    }

    public String getRoomId(String userId, String name) {
        return null;
    }

    public String findWindowId(String roomId, String userId) {
        return null;
    }

    public int getRoomState(XsiContact contact) {
        return 0;
    }

    public boolean canJoinRoom() {
        return false;
    }

    public boolean canCallRoom(XsiContact contact) {
        return false;
    }

    public boolean supportsRoomCall(XsiContact contact) {
        return false;
    }

    public int getPresenceType(String userId) {
        return 0;
    }
}
