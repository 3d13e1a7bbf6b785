/*
 * A fragment with no view of its own; it carries only its tag.
 */
package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** A contact's details. */
public class ContactDetailFragment extends Fragment {
    public static final String TAG = "ContactDetailFragment";
}
