package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** The contacts screen of the side menu. */
public class ContactsFragment3 extends Fragment {
    public static final String TAG = "ContactsFragment3";

    /** The screen has nothing to show or hide for the search yet. */
    public void onSearchFocusChanged(boolean hasFocus) {
    }
}
