package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** Base of the app's content screens. */
public class BaseFragment extends Fragment {
}
