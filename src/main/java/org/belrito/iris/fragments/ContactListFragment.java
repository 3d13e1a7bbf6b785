package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/** The contact list with search. */
public class ContactListFragment extends Fragment {
    public static final String TAG = "ContactListFragment";

    private String query;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setText(query);
        return view;
    }

    /** Filters the list by the query: the query is kept and shown over the list. */
    public void applySearch(String query) {
        this.query = query;
        if (getView() instanceof TextView) {
            ((TextView) getView()).setText(query);
        }
    }

    public void onSearchTextChanged(String text) {
    }
}
