/*
 * Keeps group-chat push data in per-room maps and shows the matching dialogs, whose buttons update
 * those maps and call ConversationController. keep stores each push as the latest one, and the
 * dialog methods that take no data read it, so keep must run before showMucInviteDialog,
 * showAccessRejectedDialog or showGroupChatJoinDialog. Joins are queued until onChatSignedIn runs
 * them and sets the queue to null; stop gives a new empty queue, so joins after stop wait for the
 * next sign-in. The attached activity is held weakly.
 */
package org.belrito.iris.managers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.cisco.uc.Contact;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.conversation.ConversationController;
import org.belrito.iris.datamodel.db.MessageBean;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Group-chat (MUC) invitations, join requests and their answers, joined rooms and the most recent room.
 * A group-chat push carries a "data" bundle: the room ("room", its id and chat address), its name
 * ("roomName") and the person ("from", a chat id or email). Each dialog names the room and the person,
 * and its buttons act through the chat engine.
 */
public class MucInviteManager {

    private static MucInviteManager instance;

    /**
     * Weak, so a finished screen can be collected; get() then returns null, and the dialogs that
     * use it show nothing.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);
    /** Invitations and join requests by room; the last push's data, which the dialogs show. */
    private final Map<String, Bundle> invitations = new HashMap<>();
    /**
     * Keyed by the "room" value, like invitations; a later request for the same room replaces the
     * earlier one.
     */
    private final Map<String, Bundle> joinRequests = new HashMap<>();
    /**
     * Filled by join and by MUC_JOIN_ACCEPTED pushes; isJoined also asks RoomCallManager.
     */
    private final Set<String> joinedRooms = new HashSet<>();
    /**
     * The data of the last keep call, null when that push had none.
     */
    private Bundle pushed;
    private MessageBean recentRoom;
    private String myRoomInvitation;
    private String guestJoinLink;
    /** Joins made before the chat signed in, done when it signs in; null once it has. */
    private List<Bundle> joinsBeforeSignIn = new ArrayList<>();

    public static synchronized MucInviteManager getInstance() {
        if (instance == null) {
            instance = new MucInviteManager();
        }
        return instance;
    }

    public static synchronized void releaseInstance() {
        // Only drops the static reference. The next getInstance makes a manager with empty maps
        // and a fresh pre-sign-in queue, while a caller still holding the old one keeps using it.
        instance = null;
    }

    public void attach(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public void stop() {
        // recentRoom, pushed and the room links are kept; only the screen, the maps and the queue
        // are reset.
        activity.clear();
        invitations.clear();
        joinRequests.clear();
        joinedRooms.clear();
        // A new empty list rather than null, so joins made after stop are queued again until
        // onChatSignedIn runs.
        joinsBeforeSignIn = new ArrayList<>();
    }

    /** The chat signed in: the joins made before it are done now. */
    public void onChatSignedIn() {
        List<Bundle> early = joinsBeforeSignIn;
        // The field is set to null before the loop, so each join called from the loop goes
        // straight to ConversationController instead of adding to the list being read. A second
        // onChatSignedIn finds null and does nothing.
        joinsBeforeSignIn = null;
        for (int i = 0; early != null && i < early.size(); i++) {
            join(early.get(i));
        }
    }

    /** A room counts as joined once the user joined its chat, or while the user is in its call. */
    public boolean isJoined(String roomId) {
        // Either source is enough; leaving the call does not remove the room from joinedRooms.
        return joinedRooms.contains(roomId) || RoomCallManager.getInstance().isRoomActive(roomId);
    }

    public boolean isInvited(String roomId) {
        return invitations.containsKey(roomId);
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

    /**
     * Keeps what a push of the type tells: an invitation, a join request, or an accepted request (the room is joined).
     * A push with no data tells nothing: no dialog shows an earlier push's.
     */
    public void keep(String type, Bundle data) {
        // pushed is replaced even for types not handled below, so the next parameterless dialog
        // shows this push.
        pushed = data;
        if (data == null) {
            return;
        }
        if ("MucInvite".equals(type)) {
            invitations.put(data.getString("room"), data);
        } else if ("GcJoin".equalsIgnoreCase(type) || "MUC_JOIN_REQUEST".equals(type)) {
            joinRequests.put(data.getString("room"), data);
        } else if ("MUC_JOIN_ACCEPTED".equals(type)) {
            // Only marks the room joined; no conversation is created here.
            joinedRooms.add(data.getString("room"));
        }
    }

    /** An invitation that arrives with a launch intent (its push "message", as the push service hands it). */
    public void handleIntent(Activity activity, Intent intent) {
        Bundle message = intent != null ? intent.getBundleExtra("message") : null;
        if (message != null && "MucInvite".equals(message.getString("type"))) {
            keep("MucInvite", message.getBundle("data"));
            // keep sets pushed, which the dialog reads, so these two calls must stay in this
            // order.
            showMucInviteDialog(activity);
        }
    }

    /** An invitation: joining joins the room's chat; declining drops the invitation. */
    public void showMucInviteDialog(Activity activity) {
        // pushed is copied to a local now, so the buttons act on this push even if another arrives
        // while the dialog is open.
        Bundle data = pushed;
        // When the data is null, showDialog shows nothing, so neither listener ever runs with a
        // null bundle.
        showDialog(activity, R.string.muc_invite_message, data, R.string.muc_join, (dialog, which) -> join(data),
                (dialog, which) -> invitations.remove(data.getString("room")));
    }

    /** The user's request to join a group chat was accepted (on the attached screen): joining joins its chat. */
    public void showAccessRequestDialog(Bundle data) {
        // Uses the attached screen rather than a passed one, and shows nothing once that screen is
        // gone.
        showDialog(activity.get(), R.string.muc_join_accepted_message, data, R.string.muc_join, (dialog, which) -> join(data), null);
    }

    public void showAccessRejectedDialog(Activity activity) {
        // An OK button with no action; nothing is removed from the maps.
        showDialog(activity, R.string.muc_join_rejected_message, pushed, android.R.string.ok, null, null);
    }

    /** Someone asks (on the attached screen) to join the user's group chat: accepting adds them to it. */
    public void showGroupChatJoinDialog() {
        // Copied for the same reason as in showMucInviteDialog: a push arriving while the dialog
        // is open does not change what its buttons act on.
        Bundle data = pushed;
        showDialog(activity.get(), R.string.muc_join_request_message, data, R.string.muc_accept, (dialog, which) -> {
            // The request is dropped first; then the "from" id is added as a participant of the
            // conversation named by "room".
            joinRequests.remove(data.getString("room"));
            ConversationController.getInstance().addParticipants(data.getString("room"),
                    new ArrayList<>(Collections.singletonList(data.getString("from"))));
        }, (dialog, which) -> joinRequests.remove(data.getString("room")));
    }

    private void join(Bundle data) {
        String room = data.getString("room");
        invitations.remove(room);
        // The maps change at once, even before sign-in, so isJoined is true and isInvited false
        // while the conversation is still queued.
        joinedRooms.add(room);
        if (joinsBeforeSignIn != null) {
            joinsBeforeSignIn.add(data);
            return;
        }
        // Passes the room name, the "from" id as the only participant, and the room; the last
        // argument is null.
        ConversationController.getInstance().createGroupConversation(data.getString("roomName"),
                new String[] {data.getString("from")}, room, null);
    }

    /** The message names the person (by the chat's name for them) and the room; a null action leaves the button out. */
    private void showDialog(Activity activity, int messageRes, Bundle data, int positiveRes,
            DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        // A finishing screen, a collected one (null) or missing data shows no dialog and raises no
        // error.
        if (activity != null && !activity.isFinishing() && data != null) {
            Contact person = ConversationController.getInstance().getParticipant(data.getString("from"));
            // Uses the chat's display name for the "from" id when the chat knows one; otherwise
            // the raw id or email is shown.
            String name = person != null && person.getDisplayName() != null ? person.getDisplayName() : data.getString("from");
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity).setTitle(R.string.muc_dialog_title)
                    .setMessage(activity.getString(messageRes, name, data.getString("roomName")))
                    .setPositiveButton(positiveRes, positive);
            if (negative != null) {
                // The negative label is always muc_decline, whichever dialog this is.
                dialog.setNegativeButton(R.string.muc_decline, negative);
            }
            dialog.show();
        }
    }
}
