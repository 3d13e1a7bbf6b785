/*
 * Shows the call-forwarding screen as one text view holding its title string. The view is built in
 * code, with no layout file.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.redcentric.connect_mobile.R;

/** The call-forwarding screen: its title. */
public class CallForwardFragment extends Fragment {
    public static final String TAG = "CallForwardFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireContext() throws if the fragment is not attached when the view is built.
        TextView title = new TextView(requireContext());
        title.setText(R.string.menu_title_call_forward);
        return title;
    }
}
