/*
 * A fragment with no view of its own; it carries only its tag.
 */
package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** The call-forwarding settings screen. */
public class CallForwardSettingsFragment extends Fragment {
    public static final String TAG = "CallForwardSettingsFragment";
}
