package org.belrito.iris.fragments;

import androidx.fragment.app.DialogFragment;

/** The dial pad shown as a dialog. */
public class ChatWindowFragment extends DialogFragment {
}
