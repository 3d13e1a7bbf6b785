package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** Screen for adding a location. */
public class AddLocationFragment extends Fragment {
    public static final String TAG = "AddLocationFragment";
}
