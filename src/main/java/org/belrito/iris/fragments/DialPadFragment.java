package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

/** The dial pad: the number being dialled. */
public class DialPadFragment extends Fragment {
    public static final String TAG = "DialPadFragment";

    private EditText input;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        input = new EditText(inflater.getContext());
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        return input;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        input = null;
    }

    /** The number of characters typed; 0 without a view. */
    public int getInputLength() {
        return input == null ? 0 : input.length();
    }

    /** Nothing to load yet: the dial pad keeps what was typed. */
    public void reload() {
    }
}
