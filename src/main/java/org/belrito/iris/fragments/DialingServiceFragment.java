/*
 * A fragment with no view of its own; it carries only its tag.
 */
package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** The dialing service settings. */
public class DialingServiceFragment extends Fragment {
    public static final String TAG = "DialingServiceFragment";
}
