/*
 * Fetches the signed-in user's room record from the XSI server and keeps it as a JSONObject, from
 * which the query methods read type, id, url and number. A lookup answers only when the given user
 * id equals the record's "userId" field; any other user gets 0, null or false. fetchOwnRoom also
 * passes the room's contacts, links and call state to CallSessionProvider, MucInviteManager and
 * RoomCallManager.
 */
package org.belrito.iris.managers;

import com.belrito.android.xsilibrary.model.XsiContact;

import org.belrito.iris.http.ApiClient;
import org.belrito.iris.session.AppSession;
import org.json.JSONObject;

import java.io.IOException;

/**
 * The users' meeting rooms. The user's own room (type, id, number, links, whether the user is in its
 * call) is fetched from the XSI server; other users' rooms are not known, so they count as none.
 */
public class RoomManager {

    private static RoomManager instance;

    private JSONObject ownRoom;

    public static synchronized RoomManager getInstance() {
        if (instance == null) {
            instance = new RoomManager();
        }
        return instance;
    }

    /**
     * Fetches the user's own room and hands its parts to the session: the own and My Room contacts,
     * the invitation and guest link, and whether the user is in the room's call.
     */
    public void fetchOwnRoom(String userId) throws IOException {
        // Read before the request, so setFetchedRoomActive drops the answer if the user joined or
        // left a room meanwhile, or if a change was pending then (-1).
        int changes = RoomCallManager.getInstance().getChanges();
        // A blocking network call on the caller's thread; a null userId gives a null room without
        // a request.
        JSONObject room = userId != null ? ApiClient.getInstance().xsi("GET", "xsi/rooms", "userId", userId) : null;
        synchronized (this) {
            // A null answer clears the room held before, so every query answers none until a fetch
            // succeeds; an IOException is thrown before this and leaves the old room.
            ownRoom = room;
        }
        if (room == null) {
            return;
        }
        // own is the user as a contact, named with the room's name; myRoom uses the room id as its
        // user id and carries the number to dial.
        XsiContact own = new XsiContact();
        own.setUserId(userId);
        own.setDisplayName(room.optString("name"));
        XsiContact myRoom = new XsiContact();
        myRoom.setUserId(room.optString("roomId"));
        myRoom.setDisplayName(room.optString("name"));
        myRoom.setPhoneNumber(room.optString("number"));
        CallSessionProvider.getInstance().setRoomContacts(own, myRoom);
        MucInviteManager.getInstance().setMyRoomLinks(room.optString("invitation"), room.optString("guestLink"));
        RoomCallManager.getInstance().setFetchedRoomActive(room.optString("roomId"), room.optBoolean("active"), changes);
    }

    private synchronized JSONObject ownRoom(String userId) {
        // The record's "userId" must equal the id asked for; a missing field gives "", and a null
        // userId never matches.
        return ownRoom != null && ownRoom.optString("userId").equals(userId) ? ownRoom : null;
    }

    public int getRoomType(String userId) {
        JSONObject room = ownRoom(userId);
        // 0 when no room is held for the user.
        return room != null ? room.optInt("type") : 0;
    }

    public String getWebexUrl(String roomId, String userId) {
        JSONObject room = ownRoom(userId);
        // The record's url, found by userId alone; null when the field is missing.
        return room != null ? room.optString("url", null) : null;
    }

    public String getRoomId(String userId, String name) {
        JSONObject room = ownRoom(userId);
        return room != null ? room.optString("roomId", null) : null;
    }

    /** The chat window of the user's room: its room id. */
    public String findWindowId(String roomId, String userId) {
        return getRoomId(userId, null);
    }

    /** 1 when the contact (none: the user) has the room known here, the user's own; 0 otherwise. */
    public int getRoomState(XsiContact contact) {
        // Example: with a null contact the signed-in user's id from UserSession is used, so this
        // is 1 once their room has been fetched.
        return ownRoom(contact != null ? contact.getUserId() : UserSession.getInstance().getUserId()) != null ? 1 : 0;
    }

    /** The user has a room to join. */
    public synchronized boolean canJoinRoom() {
        // Does not check userId: any held room with a non-empty roomId counts.
        return ownRoom != null && !ownRoom.optString("roomId").isEmpty();
    }

    /** Calling is on and the contact's room (none: the user's) has a number. */
    public boolean canCallRoom(XsiContact contact) {
        return AppSession.isCallingEnabled() && supportsRoomCall(contact);
    }

    /** The contact's room (none: the user's) has a number to call. */
    public boolean supportsRoomCall(XsiContact contact) {
        JSONObject room = ownRoom(contact != null ? contact.getUserId() : UserSession.getInstance().getUserId());
        // A missing or empty number gives false.
        return room != null && !room.optString("number").isEmpty();
    }

    /** 1 while the user is in the call of their room (media presence), else 0. */
    public int getPresenceType(String userId) {
        String roomId = getRoomId(userId, null);
        // Both must hold: a room is held for userId, and RoomCallManager lists its id as active.
        return roomId != null && RoomCallManager.getInstance().isRoomActive(roomId) ? 1 : 0;
    }
}
