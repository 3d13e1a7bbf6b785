/*
 * A dialog fragment that keeps a chat message in its arguments and lets the host swap those
 * arguments in place.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import org.belrito.iris.datamodel.db.MessageBean;

/** The common dialog that hosts a chat or a detail screen; its message comes in the "message" argument. */
public class ChatFragment extends DialogFragment {

    /** Replaces the arguments with the new ones. */
    public void update(Bundle args) {
        Bundle current = getArguments();
        if (current == null) {
            setArguments(args);
        } else {
            current.clear();
            current.putAll(args);
        }
    }

    public MessageBean getMessage() {
        Bundle args = getArguments();
        // Returns null when no arguments were set. The cast fails if "message" holds another type.
        return args == null ? null : (MessageBean) args.getSerializable("message");
    }
}
