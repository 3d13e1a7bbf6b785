package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/** The conversations screen, with its floating action button. */
public class MessagingFragment extends Fragment {
    public static final String TAG = "MessagingFragment";

    private FloatingActionButton fab;
    /** Whether a conversation's details are shown next to the list; nothing reads it yet. */
    private boolean detailsShown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        fab = new FloatingActionButton(inflater.getContext());
        root.addView(fab, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        fab = null;
    }

    public void setFabVisible(boolean visible) {
        if (fab != null) {
            fab.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setDetailsShown(boolean detailsShown) {
        this.detailsShown = detailsShown;
    }

    /** No conversation can be selected yet, so there is nothing to clear. */
    public void resetSelection(boolean notify) {
    }
}
