package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** Edits the user's status message. */
public class StatusEditFragment extends Fragment {
}
