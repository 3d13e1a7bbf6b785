package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** A conversation's message screen. */
public class ContactsFragment extends Fragment {
    public static final String TAG = "ContactsFragment";
}
