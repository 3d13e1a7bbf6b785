package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** A directory contact's details. */
public class ContactDetailsFragment extends Fragment {
    /** The screen shows nothing that depends on being visible yet. */
    public void onVisibilityChanged(boolean visible) {
    }
}
