/*
 * An empty settings screen with a tag to find it by.
 */
package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** The settings list. */
public class SettingsFragment extends Fragment {
    public static final String TAG = "SettingsFragment";
}
