/*
 * An empty hub screen with a tag to find it by.
 */
package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** The hub screen. */
public class HubFragment extends Fragment {
    public static final String TAG = "HubFragment";
}
