package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** Edits the user's profile. */
public class ProfileEditFragment extends Fragment {
}
