package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** Choice of the number outgoing calls are made from. */
public class CallFromFragment extends Fragment {
}
