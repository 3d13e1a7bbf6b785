/*
 * Reads the thread's message back from the fragment's arguments.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import org.belrito.iris.datamodel.db.MessageBean;

/** One message thread; its message comes in the "message" argument. */
public class MessageThreadFragment extends Fragment {
    public static final String TAG = "MessageThreadFragment";

    public MessageBean getMessage() {
        Bundle args = getArguments();
        // Without arguments, or without a "message" entry, this returns null, so callers must
        // handle a missing message.
        return args == null ? null : (MessageBean) args.getSerializable("message");
    }
}
