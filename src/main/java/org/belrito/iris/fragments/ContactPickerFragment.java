package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** Picks a contact. */
public class ContactPickerFragment extends Fragment {
}
