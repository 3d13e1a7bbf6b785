package org.belrito.iris.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.managers.MucInviteManager;
import org.belrito.iris.managers.RoomCallManager;

/** A conversation's message screen; its message comes in the "message" argument. */
public class ContactsFragment extends Fragment {
    public static final String TAG = "ContactsFragment";

    public MessageBean getMessage() {
        Bundle args = getArguments();
        return args == null ? null : (MessageBean) args.getSerializable("message");
    }

    /** Opened to join its room ("actionString" "join"): the user joins it. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null && getArguments() != null && "join".equals(getArguments().getString("actionString"))) {
            refreshRoom();
        }
    }

    /** Joins the room of this chat (again) at the XSI server; it becomes the recent room. */
    public void refreshRoom() {
        RoomCallManager.getInstance().joinRoom(getMessage().getWindowId());
        MucInviteManager.getInstance().setRecentRoom(getMessage());
    }
}
