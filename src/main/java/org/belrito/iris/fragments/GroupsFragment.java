package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** The contact groups. */
public class GroupsFragment extends Fragment {
    public static final String TAG = "GroupsFragment";
}
