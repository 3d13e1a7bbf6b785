/*
 * Shows the support links screen as a single text view that holds only its title, built in code
 * with no layout.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.redcentric.connect_mobile.R;

/** The support links: its title. */
public class SupportLinksFragment extends Fragment {
    public static final String TAG = "SupportLinksFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is created here rather than inflated from a layout.
        TextView title = new TextView(requireContext());
        title.setText(R.string.support_links);
        return title;
    }
}
