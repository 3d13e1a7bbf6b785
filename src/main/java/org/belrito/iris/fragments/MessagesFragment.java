package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** The message list. */
public class MessagesFragment extends Fragment {
    public static final String TAG = "MessagesFragment";

    /** The messages are not loaded yet, so there is nothing to reload. */
    public void reload() {
    }
}
