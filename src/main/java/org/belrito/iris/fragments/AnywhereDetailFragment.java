/*
 * A fragment with no view of its own, only its lookup tag.
 */
package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** Details of one anywhere location. */
public class AnywhereDetailFragment extends Fragment {
    public static final String TAG = "AnywhereDetailFragment";
}
