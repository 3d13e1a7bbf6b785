package org.belrito.iris.fragments;

import androidx.fragment.app.DialogFragment;

/** The automatic server configuration screen, shown as a dialog. */
public class AutoConfigBwksFragment extends DialogFragment {
}
