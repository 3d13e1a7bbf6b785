/*
 * A fragment with no view of its own; it carries only its tag.
 */
package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** Call forwarding on no answer (ring) settings. */
public class CallForwardRingFragment extends Fragment {
    public static final String TAG = "CallForwardRingFragment";
}
