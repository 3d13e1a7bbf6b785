package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** The call log screen. */
public class CallLogFragment extends Fragment {
    public static final String TAG = "CallLogFragment";
}
