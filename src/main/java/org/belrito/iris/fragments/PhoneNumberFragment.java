/*
 * Builds an AlertDialog with one phone-type field and two buttons. Save trims the text and stores
 * it through Preferences.putPhoneNumber, or opens a fresh copy of this dialog when the text is
 * empty. Skip sets the "phoneNumberSkipped" flag.
 */
package org.belrito.iris.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.redcentric.connect_mobile.R;

import org.belrito.iris.util.Preferences;

/**
 * Asks for the user's phone number, shown as a dialog: Save keeps the number (the call settings send it
 * as the device's mobile number), an empty Save asks again, Skip keeps the prompt from asking again.
 */
public class PhoneNumberFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EditText number = new EditText(requireContext());
        // The phone input type brings up the number keyboard but does not check what is typed.
        number.setInputType(InputType.TYPE_CLASS_PHONE);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.phone_number_title)
                .setView(number)
                .setPositiveButton(R.string.save, (dialog, which) -> save(number.getText().toString().trim()))
                .setNegativeButton(R.string.phone_number_skip, (dialog, which) -> Preferences.putBoolean("phoneNumberSkipped", true))
                .create();
    }

    /** Keeps the number; an empty one is a slip, so the prompt asks again. */
    private void save(String number) {
        if (number.isEmpty()) {
            // An AlertDialog closes as soon as its button is pressed, so asking again means
            // showing a new instance under the same tag; the prompt repeats for as long as Save is
            // pressed with an empty field.
            new PhoneNumberFragment().show(getParentFragmentManager(), getTag());
        } else {
            Preferences.putPhoneNumber(number);
        }
    }
}
