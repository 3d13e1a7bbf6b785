package org.belrito.iris.fragments;

import androidx.fragment.app.DialogFragment;

/** A contact's details shown as a dialog. */
public class ContactDetailDialogFragment extends DialogFragment {
}
