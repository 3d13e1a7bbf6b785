package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** The support links. */
public class SupportLinksFragment extends Fragment {
    public static final String TAG = "SupportLinksFragment";
}
