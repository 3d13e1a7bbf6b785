package org.belrito.iris.fragments;

import androidx.fragment.app.DialogFragment;

/** The about screen, shown as a dialog from the side menu. */
public class AboutFragment extends DialogFragment {
    public static final String TAG = "AboutFragment";
}
