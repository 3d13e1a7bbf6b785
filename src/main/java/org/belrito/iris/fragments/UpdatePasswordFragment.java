package org.belrito.iris.fragments;

import androidx.fragment.app.DialogFragment;

/** Changes the user's password, shown as a dialog. */
public class UpdatePasswordFragment extends DialogFragment {
    public static final String TAG = "UpdatePasswordFragment";
}
