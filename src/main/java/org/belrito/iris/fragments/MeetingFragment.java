/*
 * An empty meeting screen with a tag to find it by.
 */
package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** The meeting screen. */
public class MeetingFragment extends Fragment {
    public static final String TAG = "MeetingFragment";
}
