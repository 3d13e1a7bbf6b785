/*
 * A dialog fragment that builds an alert with the app name as title and a formatted version line,
 * plus an OK button that only closes it.
 */
package org.belrito.iris.fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belrito.android.utils.AppInfo;
import com.redcentric.connect_mobile.R;

/** The about screen, shown as a dialog from the side menu: the app's name and version. */
public class AboutFragment extends DialogFragment {
    public static final String TAG = "AboutFragment";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.about_version, AppInfo.getVersionName(requireContext())))
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
