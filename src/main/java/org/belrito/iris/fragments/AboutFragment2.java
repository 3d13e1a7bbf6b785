/*
 * An empty fragment carrying only the tag used to find it.
 */
package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** The about screen opened from the settings list. */
public class AboutFragment2 extends Fragment {
    public static final String TAG = "AboutFragment2";
}
