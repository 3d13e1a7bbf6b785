package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** A contact group's details. */
public class GroupDetailsFragment extends Fragment {
    /** The screen shows nothing that depends on being visible yet. */
    public void onVisibilityChanged(boolean visible) {
    }
}
