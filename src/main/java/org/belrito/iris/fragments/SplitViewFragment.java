package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.redcentric.connect_mobile.R;

import org.belrito.iris.activity.HomeScreenActivity;

/**
 * The tablet split view: a dialog whose own content frame shows the screen of the menu entry in
 * its "fragmentId" and "position" arguments.
 */
public class SplitViewFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout contentFrame = new FrameLayout(inflater.getContext());
        contentFrame.setId(R.id.content_frame);
        return contentFrame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) {
            showScreen();
        }
    }

    /** Takes the new arguments and shows their screen. */
    public void updateArguments(Bundle extras) {
        requireArguments().putAll(extras);
        showScreen();
    }

    /** The screen it shows is the detail of the landing list's selection: closing it clears the selection. */
    public void resetState() {
        ((HomeScreenActivity) requireActivity()).resetDetailPane();
    }

    public boolean isShowing(String tag) {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isAdded() && !fragment.isHidden();
    }

    public boolean isHidden(String tag) {
        return !isShowing(tag);
    }

    private void showScreen() {
        Bundle args = getArguments();
        // With no screen asked for (e.g. the start, where there is no saved split view) there is nothing to show.
        if (args == null || args.getInt("fragmentId", -1) == -1) {
            dismissAllowingStateLoss();
            return;
        }
        if (getActivity() instanceof HomeScreenActivity) {
            ((HomeScreenActivity) getActivity()).launchMenuOption(args.getInt("position", -1),
                    args.getInt("fragmentId", -1), getChildFragmentManager(), getView());
        }
    }
}
