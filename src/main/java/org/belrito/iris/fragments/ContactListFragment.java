package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** The contact list with search. */
public class ContactListFragment extends Fragment {
    public static final String TAG = "ContactListFragment";

    /** The contact list is not loaded yet, so there is nothing to filter. */
    public void applySearch(String query) {
    }

    public void onSearchTextChanged(String text) {
    }
}
