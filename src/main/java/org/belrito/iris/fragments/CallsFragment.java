package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** The recent calls screen: its call list (empty until the call log is loaded). */
public class CallsFragment extends Fragment {
    public static final String TAG = "CallsFragment";

    private RecyclerView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        return list;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        list = null;
    }

    public void setListVisible(boolean visible) {
        if (list != null) {
            list.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** The call log is not loaded yet; the ongoing calls come with it. */
    public void showOngoingCalls() {
    }

    public void refresh() {
    }

    public void onRefresh() {
    }

    public void reloadCalls() {
    }

    /** No call can be selected yet, so there is nothing to clear. */
    public void clearSelection() {
    }
}
