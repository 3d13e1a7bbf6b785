package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/** Search results. */
public class SearchResultsFragment extends Fragment {
    private String query;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setText(query);
        return view;
    }

    /** Searches for the query: the query is kept and shown as the search the results are for. */
    public void applySearch(String query) {
        this.query = query;
        if (getView() instanceof TextView) {
            ((TextView) getView()).setText(query);
        }
    }
}
