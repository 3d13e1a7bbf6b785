/*
 * An empty dialog type, with a tag to find it by.
 */
package org.belrito.iris.fragments;

import androidx.fragment.app.DialogFragment;

/** A dialog that receives activity results. */
public class ResultDialogFragment extends DialogFragment {
    public static final String TAG = "ResultDialogFragment";
}
