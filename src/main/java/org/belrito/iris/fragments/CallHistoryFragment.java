package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** The call history of one contact. */
public class CallHistoryFragment extends Fragment {
    public static final String TAG = "CallHistoryFragment";

    /** The call history is not loaded yet, so there is nothing to reload. */
    public void reload() {
    }
}
