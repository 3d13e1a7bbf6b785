package org.belrito.iris.fragments;

import androidx.fragment.app.DialogFragment;

/** Asks for the user's phone number, shown as a dialog. */
public class PhoneNumberFragment extends DialogFragment {
}
