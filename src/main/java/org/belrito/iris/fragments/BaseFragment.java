package org.belrito.iris.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/** Base of the app's content screens. */
public class BaseFragment extends Fragment {

    /** The view of a screen that shows just its title. */
    protected View titleView(int titleRes) {
        TextView title = new TextView(requireContext());
        title.setText(titleRes);
        return title;
    }
}
