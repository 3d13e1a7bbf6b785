package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** Waits for the result of a request. */
public class RequestResultFragment extends Fragment {
    public static final String TAG = "RequestResultFragment";

    /** Nothing waits for the result yet. */
    public void onResultReceived() {
    }
}
