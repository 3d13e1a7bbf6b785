/*
 * A fragment whose only behaviour is switching its view between visible and gone.
 */
package org.belrito.iris.fragments;

import android.view.View;

import androidx.fragment.app.Fragment;

/** A directory contact's details. */
public class ContactDetailsFragment extends Fragment {
    /** Shows or hides the screen's view as the screen around it does. */
    public void onVisibilityChanged(boolean visible) {
        // Before the view exists, or after it is destroyed, the call does nothing.
        if (getView() != null) {
            getView().setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
