/*
 * A single-TextView screen showing the add-location title and, when one is given, the telephone
 * number on the next line.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.redcentric.connect_mobile.R;

/** Screen for adding a location: its title and the number ("telephonenumber" argument) it is for. */
public class AddLocationFragment extends Fragment {
    public static final String TAG = "AddLocationFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView title = new TextView(requireContext());
        title.setText(R.string.add_location_title);
        // requireArguments throws if the fragment was created without arguments; a missing or
        // empty number leaves just the title.
        String number = requireArguments().getString("telephonenumber");
        if (!TextUtils.isEmpty(number)) {
            title.append("\n" + number);
        }
        return title;
    }
}
