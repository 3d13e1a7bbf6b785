/*
 * A dialog fragment whose whole content view is a TextView showing the auto-config title; it
 * declares no tag and no actions.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.redcentric.connect_mobile.R;

/** The automatic server configuration screen, shown as a dialog: its title. */
public class AutoConfigBwksFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView title = new TextView(requireContext());
        title.setText(R.string.auto_config_title);
        // The dialog's frame comes from DialogFragment; only its content is this text.
        return title;
    }
}
