/*
 * Shows the groups screen as a single text view that holds only the groups menu title, built in
 * code with no layout.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.redcentric.connect_mobile.R;

/** The contact groups: its title. */
public class GroupsFragment extends Fragment {
    public static final String TAG = "GroupsFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is created here rather than inflated, so the title is all the screen shows.
        TextView title = new TextView(requireContext());
        title.setText(R.string.menu_title_groups);
        return title;
    }
}
