package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** The call settings screen. */
public class CallSettingsFragment extends Fragment {
    public static final String TAG = "CallSettingsFragment";

    /** The call settings are not loaded yet, so there is nothing to refresh. */
    public void refresh() {
    }
}
