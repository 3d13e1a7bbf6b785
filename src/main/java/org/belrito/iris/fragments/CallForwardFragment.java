package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** The call-forwarding screen. */
public class CallForwardFragment extends Fragment {
    public static final String TAG = "CallForwardFragment";
}
