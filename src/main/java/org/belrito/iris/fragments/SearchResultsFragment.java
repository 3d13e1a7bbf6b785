package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** Search results. */
public class SearchResultsFragment extends Fragment {
    /** Searching needs the directory, which is not loaded yet. */
    public void applySearch(String query) {
    }
}
