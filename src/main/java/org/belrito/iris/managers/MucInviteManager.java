package org.belrito.iris.managers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.redcentric.connect_mobile.R;

import org.belrito.iris.datamodel.db.MessageBean;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/** Group-chat (MUC) invitations, joined rooms and the most recent room. */
public class MucInviteManager {

    private static MucInviteManager instance;

    private WeakReference<Activity> activity = new WeakReference<>(null);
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
        invitedRooms.clear();
    }

    /** A room counts as joined while the user is in its call. */
    public boolean isJoined(String roomId) {
        return RoomCallManager.getInstance().isRoomActive(roomId);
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

    /** The invitation to the user's room and its guest link, as the room server reports them. */
    public void setMyRoomLinks(String myRoomInvitation, String guestJoinLink) {
        this.myRoomInvitation = myRoomInvitation;
        this.guestJoinLink = guestJoinLink;
    }

    /** Invitations arrive from the chat server of a later issue: nothing to handle yet. */
    public void handleIntent(Activity activity, Intent intent) {
    }

    /** Tells the user of a group-chat invitation. */
    public void showMucInviteDialog(Activity activity) {
        showDialog(activity, R.string.muc_invite_message);
    }

    /** Tells the user, on the attached screen, that their request to join a group chat was accepted. */
    public void showAccessRequestDialog(Bundle data) {
        showDialog(activity.get(), R.string.muc_join_accepted_message);
    }

    public void showAccessRejectedDialog(Activity activity) {
        showDialog(activity, R.string.muc_join_rejected_message);
    }

    /** Tells the user, on the attached screen, that someone asks to join their group chat. */
    public void showGroupChatJoinDialog() {
        showDialog(activity.get(), R.string.muc_join_request_message);
    }

    private void showDialog(Activity activity, int messageRes) {
        if (activity != null && !activity.isFinishing()) {
            new AlertDialog.Builder(activity).setTitle(R.string.muc_dialog_title).setMessage(messageRes)
                    .setPositiveButton(android.R.string.ok, null).show();
        }
    }
}
