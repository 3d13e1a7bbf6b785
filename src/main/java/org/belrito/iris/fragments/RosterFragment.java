package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** The roster. */
public class RosterFragment extends Fragment {
    /** The screen shows nothing that depends on being visible yet. */
    public void onVisibilityChanged(boolean visible) {
    }
}
