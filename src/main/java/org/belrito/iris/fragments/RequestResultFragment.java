/*
 * Removes itself from its parent manager once the awaited result arrives.
 */
package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** Waits for the result of a request. */
public class RequestResultFragment extends Fragment {
    public static final String TAG = "RequestResultFragment";

    /** The result is in: the screen no longer waits and goes. */
    public void onResultReceived() {
        // The removal is allowed to lose state, so it still goes through when the result arrives
        // after the activity has saved its state.
        getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
