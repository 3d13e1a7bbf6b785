package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** The favourite contacts. */
public class FavoritesFragment extends Fragment {
    public static final String TAG = "FavoritesFragment";
}
