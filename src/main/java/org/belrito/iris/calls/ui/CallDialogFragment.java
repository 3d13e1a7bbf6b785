package org.belrito.iris.calls.ui;

import androidx.fragment.app.DialogFragment;

/** The call screen shown as a dialog (tag "calldialogfragment"). */
public class CallDialogFragment extends DialogFragment {
}
