package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** Edits a note. */
public class NoteEditFragment extends Fragment {
}
