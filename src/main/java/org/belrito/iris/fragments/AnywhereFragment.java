/*
 * An empty fragment that defines only its tag constant.
 */
package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** The anywhere call-settings screen. */
public class AnywhereFragment extends Fragment {
    public static final String TAG = "AnywhereFragment";
}
