/*
 * Shared toolbar handling for screens hosted in the home screen activity; the toolbar is found by
 * id in the activity each time, not cached. Subclasses supply the menu, click handling and
 * navigation, and setupToolbar wires them together. It goes through a parent fragment that
 * implements ToolbarHost when there is one, and through the built-in host otherwise. Options menus
 * are filtered to the ids a screen lists, and leaving the view hands navigation back.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.redcentric.connect_mobile.R;

/** Base of the screens that put their own title, menu and back arrow on the home screen's toolbar. */
public abstract class BaseFragment2 extends Fragment {

    /** Puts the menu and icon straight on the toolbar, when no dialog around the fragment holds it. */
    private final ToolbarHost defaultHost = new ToolbarHost() {
        @Override
        public void inflateMenu(Toolbar toolbar, int menuRes, Toolbar.OnMenuItemClickListener listener) {
            // Clearing first keeps items from piling up when a screen sets its menu again.
            toolbar.getMenu().clear();
            toolbar.inflateMenu(menuRes);
            toolbar.setOnMenuItemClickListener(listener);
        }

        @Override
        public void setNavigationIcon(Toolbar toolbar, int iconRes, View.OnClickListener listener) {
            toolbar.setNavigationIcon(iconRes);
            toolbar.setNavigationOnClickListener(listener);
        }
    };

    protected Toolbar getToolbar() {
        Activity activity = getActivity();
        // Null once the fragment is detached, or when the activity has no toolbar with this id;
        // callers then skip all toolbar work.
        return activity == null ? null : activity.findViewById(R.id.content_tool_bar);
    }

    protected Context getFragmentContext() {
        return getContext();
    }

    protected void runOnUiThread(Runnable action) {
        Activity activity = getActivity();
        if (activity != null) {
            // Does nothing when detached, so the action is dropped rather than run later.
            activity.runOnUiThread(action);
        }
    }

    /** Ids of the menu items shown; every other item is hidden. */
    public int[] getVisibleMenuIds() {
        // This empty default hides every item in onPrepareOptionsMenu.
        return new int[0];
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        int[] visibleIds = getVisibleMenuIds();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            boolean visible = false;
            for (int id : visibleIds) {
                // An item stays visible when its id matches any listed id: with ids {A} and items
                // A and B, A shows and B is hidden.
                visible |= item.getItemId() == id;
            }
            item.setVisible(visible);
        }
    }

    /** Puts this screen's menu and navigation icon on the toolbar, through the host that holds it. */
    protected abstract void configureToolbar(Toolbar toolbar, ToolbarHost toolbarHost,
            Toolbar.OnMenuItemClickListener listener);

    protected abstract boolean onMenuItemClicked(MenuItem item);

    /** Shows (true) this screen's back arrow with its click listener, or gives the default navigation back (false). */
    protected abstract void configureNavigation(boolean visible, int iconRes, View.OnClickListener listener);

    protected void setupToolbar() {
        Toolbar toolbar = getToolbar();
        if (toolbar == null) {
            return;
        }
        // A parent fragment that implements ToolbarHost decides how the menu and icon are placed;
        // otherwise they go straight onto the toolbar.
        ToolbarHost host = getParentFragment() instanceof ToolbarHost ? (ToolbarHost) getParentFragment() : defaultHost;
        configureToolbar(toolbar, host, this::onMenuItemClicked);
        // Always shows the back arrow, which presses back on the activity; requireActivity throws
        // if the click comes after the fragment is detached.
        configureNavigation(true, R.drawable.action_top_nav_arrow, v -> requireActivity().onBackPressed());
    }

    protected void setupToolbar(String title, String subtitle, Integer titleColor, Integer subtitleColor,
            View.OnClickListener titleListener) {
        // The toolbar is configured before the title is set.
        setupToolbar();
        setToolbarTitle(title, subtitle, titleColor, subtitleColor, titleListener);
    }

    protected void setToolbarTitle(String title, String subtitle, Integer titleColor, Integer subtitleColor,
            View.OnClickListener titleListener) {
        Toolbar toolbar = getToolbar();
        if (toolbar == null) {
            return;
        }
        toolbar.setTitle(title);
        toolbar.setSubtitle(subtitle);
        // Null colours or a null listener leave whatever the toolbar already has.
        if (titleColor != null) {
            toolbar.setTitleTextColor(titleColor);
        }
        if (subtitleColor != null) {
            toolbar.setSubtitleTextColor(subtitleColor);
        }
        if (titleListener != null) {
            toolbar.setOnClickListener(titleListener);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getActivity() != null) {
            // Hands navigation back only while still attached, passing visible false with a null
            // listener.
            configureNavigation(false, R.drawable.action_top_nav_arrow, null);
        }
    }
}
