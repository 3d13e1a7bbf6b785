/*
 * Builds a vertical pad in code: a phone-number field, filled from the "NUMBER_TO_DIAL" argument,
 * and a dial button. The button passes the trimmed number to the call manager. Its enabled state
 * follows the session's calling flag. That state is set when the view is built and set again each
 * time reload() is called.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.redcentric.connect_mobile.R;

import org.belrito.iris.managers.CallManager;
import org.belrito.iris.session.AppSession;

/** The dial pad: the number being dialled (given in "NUMBER_TO_DIAL" or typed) and the button that dials it. */
public class DialPadFragment extends Fragment {
    public static final String TAG = "DialPadFragment";

    private EditText input;
    private Button dial;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout pad = new LinearLayout(inflater.getContext());
        pad.setOrientation(LinearLayout.VERTICAL);
        input = new EditText(inflater.getContext());
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        if (getArguments() != null) {
            // A missing key gives null, which leaves the field empty.
            input.setText(getArguments().getString("NUMBER_TO_DIAL"));
        }
        dial = new Button(inflater.getContext());
        dial.setText(R.string.dial);
        // The number is read at tap time with surrounding spaces trimmed. An empty field is still
        // passed to the call manager.
        dial.setOnClickListener(v -> CallManager.getInstance().callNumber(requireActivity(), input.getText().toString().trim(), 1));
        pad.addView(input);
        pad.addView(dial);
        reload();
        return pad;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that getInputLength and reload behave as if there is no view.
        input = null;
        dial = null;
    }

    /** The number of characters typed; 0 without a view. */
    public int getInputLength() {
        return input == null ? 0 : input.length();
    }

    /** The dial button follows whether calling is on (the server's configuration). */
    public void reload() {
        if (dial != null) {
            dial.setEnabled(AppSession.isCallingEnabled());
        }
    }
}
