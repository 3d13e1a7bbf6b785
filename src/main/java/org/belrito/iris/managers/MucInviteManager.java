package org.belrito.iris.managers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.belrito.iris.datamodel.db.MessageBean;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/** Group-chat (MUC) invitations, joined rooms and the most recent room. */
public class MucInviteManager {

    private static MucInviteManager instance;

    private WeakReference<Activity> activity = new WeakReference<>(null);
    private final Set<String> joinedRooms = new HashSet<>();
    private final Set<String> invitedRooms = new HashSet<>();
    private MessageBean recentRoom;
    private String myRoomInvitation;
    private String guestJoinLink;

    public static synchronized MucInviteManager getInstance() {
        if (instance == null) {
            instance = new MucInviteManager();
        }
        return instance;
    }

    public static synchronized void releaseInstance() {
        instance = null;
    }

    public void attach(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public void stop() {
        activity.clear();
        joinedRooms.clear();
        invitedRooms.clear();
    }

    public boolean isJoined(String roomId) {
        return joinedRooms.contains(roomId);
    }

    public boolean isInvited(String roomId) {
        return invitedRooms.contains(roomId);
    }

    public MessageBean getRecentRoom() {
        return recentRoom;
    }

    public void setRecentRoom(MessageBean recentRoom) {
        this.recentRoom = recentRoom;
    }

    public String getMyRoomInvitation() {
        return myRoomInvitation;
    }

    public String getGuestJoinLink() {
        return guestJoinLink;
    }

    /** Invitations arrive from the chat server of a later issue: nothing to handle yet. */
    public void handleIntent(Activity activity, Intent intent) {
    }

    /** Shows the pending invitation: none arrive before the chat server of a later issue. */
    public void showMucInviteDialog(Activity activity) {
    }

    public void showAccessRequestDialog(Bundle data) {
    }

    public void showAccessRejectedDialog(Activity activity) {
    }

    public void showGroupChatJoinDialog() {
    }
}
