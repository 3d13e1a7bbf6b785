/*
 * Holds nothing but the tag string used to find it.
 */
package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** The list of anywhere locations. */
public class AnywhereListFragment extends Fragment {
    public static final String TAG = "AnywhereListFragment";
}
