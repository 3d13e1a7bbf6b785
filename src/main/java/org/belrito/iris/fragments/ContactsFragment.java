package org.belrito.iris.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import org.belrito.iris.datamodel.db.MessageBean;

/** A conversation's message screen; its message comes in the "message" argument. */
public class ContactsFragment extends Fragment {
    public static final String TAG = "ContactsFragment";

    public MessageBean getMessage() {
        Bundle args = getArguments();
        return args == null ? null : (MessageBean) args.getSerializable("message");
    }

    /** The room's messages are shown from the chat engine as they arrive: nothing to reload here. */
    public void refreshRoom() {
    }
}
