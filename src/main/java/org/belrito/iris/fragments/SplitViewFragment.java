/*
 * Builds a dialog from two weighted frames made in code and fills them with child fragments
 * through HomeScreenActivity's show methods. showScreen reads "fragmentId" from the arguments and
 * picks the home screen call for it: the messages case also shows the list frame and opens any
 * saved conversation details, and any other id goes to launchMenuOption with "position".
 * updateArguments merges new extras into the arguments and runs showScreen again. isShowing and
 * isHidden report on the children by tag.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.redcentric.connect_mobile.R;

import org.belrito.iris.activity.HomeScreenActivity;

/**
 * The tablet split view: a dialog whose own content frame shows the screen of the menu entry in
 * its "fragmentId" and "position" arguments, or, under the home screen's own ids (2002-2004, 2006,
 * 2008, 2009, 2012), the screen a phone shows for these arguments; the messages list (2008) shows
 * in its list frame beside the content frame.
 */
public class SplitViewFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout panes = new LinearLayout(inflater.getContext());
        FrameLayout listFrame = new FrameLayout(inflater.getContext());
        listFrame.setId(R.id.menu_frame);
        // The list frame starts hidden unless a restored child already fills it; only the 2008
        // case shows it otherwise.
        listFrame.setVisibility(getChildFragmentManager().findFragmentById(R.id.menu_frame) == null ? View.GONE : View.VISIBLE);
        // Widths are 0 so the weights share the row: the list frame takes 2 of 5 parts and the
        // content frame 3, so on a 1000 px row that is 400 and 600.
        panes.addView(listFrame, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2));
        FrameLayout contentFrame = new FrameLayout(inflater.getContext());
        contentFrame.setId(R.id.content_frame);
        panes.addView(contentFrame, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3));
        return panes;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When state is restored, the child manager brings back the screens, and showing them
        // again would add them twice.
        if (savedInstanceState == null) {
            showScreen();
        }
    }

    /** Takes the new arguments and shows their screen. */
    public void updateArguments(Bundle extras) {
        // putAll keeps the existing keys and lets the new ones replace them, so an update that
        // sets only "fragmentId" keeps the old "position".
        requireArguments().putAll(extras);
        showScreen();
    }

    /** The screen it shows is the detail of the landing list's selection: closing it clears the selection. */
    public void resetState() {
        ((HomeScreenActivity) requireActivity()).resetDetailPane();
    }

    public boolean isShowing(String tag) {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        // A child counts as showing only when it is found, added and not hidden, so a child kept
        // hidden reports hidden.
        return fragment != null && fragment.isAdded() && !fragment.isHidden();
    }

    public boolean isHidden(String tag) {
        return !isShowing(tag);
    }

    private void showScreen() {
        Bundle args = getArguments();
        // With no screen asked for (e.g. the start, where there is no saved split view) there is nothing to show.
        if (args == null || args.getInt("fragmentId", -1) == -1) {
            // State loss is allowed so the dialog still closes when this runs after the state was
            // saved.
            dismissAllowingStateLoss();
            return;
        }
        // Every case needs the home screen's methods; under another activity nothing is shown, and
        // the dialog stays open.
        if (!(getActivity() instanceof HomeScreenActivity)) {
            return;
        }
        HomeScreenActivity home = (HomeScreenActivity) getActivity();
        FragmentManager screens = getChildFragmentManager();
        switch (args.getInt("fragmentId", -1)) {
            case 2002:
                home.showDialPad(args, screens);
                break;
            case 2003:
                home.showNewCallFragment(args, screens);
                break;
            case 2004:
                home.showCallsFragment(args, screens);
                break;
            case 2006:
                // This case ignores "position" and passes -1 and 1015 to launchMenuOption instead.
                home.launchMenuOption(-1, 1015, screens, getView());
                break;
            case 2008:
                // The messages list, and the conversation chosen from it ("details", shown once).
                requireView().findViewById(R.id.menu_frame).setVisibility(View.VISIBLE);
                home.showMessages(args, screens);
                Bundle details = args.getBundle("details");
                // The details are taken out of the arguments, so a later showScreen for 2008 shows
                // only the list and does not reopen the same conversation.
                args.remove("details");
                if (details != null) {
                    // The details bundle is stamped with 2009 so it carries the same id a direct
                    // request for the details would.
                    details.putInt("fragmentId", 2009);
                    home.showMessageDetails(details, screens);
                }
                break;
            case 2009:
                home.showMessageDetails(args, screens);
                break;
            case 2012:
                home.showConferenceParticipantsFragment(args, screens);
                break;
            default:
                // Any other id, with the "position" argument or -1 without it, goes to the home
                // screen's menu launcher.
                home.launchMenuOption(args.getInt("position", -1), args.getInt("fragmentId", -1), screens, getView());
        }
    }
}
