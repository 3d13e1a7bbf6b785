package org.belrito.iris.fragments;

import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;

/** The participants of a room ("roomId", "toolbartitle" arguments), shown as a dialog. */
public class ParticipantsFragment extends DialogFragment {
    public static final String TAG = "ParticipantsFragment";

    private DialogInterface.OnDismissListener onDismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
