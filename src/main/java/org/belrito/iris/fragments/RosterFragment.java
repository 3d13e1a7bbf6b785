/*
 * Shows or hides its own view as the screen around it changes.
 */
package org.belrito.iris.fragments;

import android.view.View;

import androidx.fragment.app.Fragment;

/** The roster. */
public class RosterFragment extends Fragment {
    /** Shows or hides the screen's view as the screen around it does. */
    public void onVisibilityChanged(boolean visible) {
        // Before the view exists, or after it is gone, the call does nothing.
        if (getView() != null) {
            getView().setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
