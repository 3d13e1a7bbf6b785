package org.belrito.iris.activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.logging.AppLogger;
import com.belrito.android.common.activity.ActivityEventListener;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.UCConfiguration;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.common.permissions.PermissionUtils;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.google.android.gms.common.api.GoogleApiClient;
import com.redcentric.connect_mobile.R;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.belrito.iris.adapters.ContactListAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.listeners.NavigationListener;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.ConferenceParticipantsFragment;
import org.belrito.iris.fragments.ContactsFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.ContactsFragment2;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.fragments.ContactDetailFragment;
import org.belrito.iris.fragments.ContactsFragment3;
import org.belrito.iris.managers.CallManager;
import org.belrito.iris.managers.ConnectionStateMonitor;
import org.belrito.iris.managers.HubManager;
import org.belrito.iris.managers.NetworkMonitor;
import org.belrito.iris.managers.UserSession;
import org.belrito.iris.session.AppSession;
import org.belrito.iris.util.ClipboardUtils;
import org.belrito.iris.util.Preferences;
import org.belrito.iris.util.AppUtils;

public class HomeScreenActivity extends BaseActivity implements
        MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener,
        SearchView.OnQueryTextListener, ActivityEventListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ContactListAdapter.Listener,
        NavigationListener {

    private View rootView;
    private RelativeLayout headerLayout;
    private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;
    private Toolbar toolbar;
    private Toolbar menuToolbar;
    private DrawerLayout drawerLayout;
    private boolean paused;
    /**
     * Set to true in onPause and back to false in onResume, so it is true only between a pause and
     * the next resume. Popping the back stack is skipped while it is true.
     */
    private boolean isActive;
    private ContactsObserver contactsObserver;
    private ViewGroup contentContainer;
    private boolean loginInProgress = false;
    private String currentTitle = null;
    private Handler handler = new Handler();
    private boolean fromNotification = false;
    private Intent missedCallIntent;
    private Intent deferredIntent;
    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    private List<BroadcastReceiver> receivers = new ArrayList<>();
    private Runnable clearTask = () -> reportConfig();
    MenuItem searchMenuItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);

        configureSearchMenu(menu);

        return true;
    }


    // Tints the search menu icon and the back arrow with the content background colour
    public void configureSearchMenu(Menu menu) {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenu = menu.findItem(R.id.action_search);

        // Set the colour of the search menu button
        AppUtils.tintDrawable(searchMenu.getIcon(), R.color.ContentBackground);

        // This tints the shared drawable resource, not just this menu's copy, so every user of the
        // arrow gets the colour.
        AppUtils.tintDrawableResource(R.drawable.action_top_nav_arrow, R.color.ContentBackground);


        // Add a custom content description to the Search Toolbar button
        MenuItemCompat.setContentDescription(searchMenu, getString(R.string.ctd_searchButton));

        searchMenu.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                AppLogger.info("HomeScreenActivity", "Setting visibility of FAB button to invisible based on search option expansion");
                final SearchView searchView = (SearchView) item.getActionView();
                searchView.setOnQueryTextListener(HomeScreenActivity.this);

                // Fragment manager lookup order is current, then split view, then the activity's
                // own manager, so the result is never null.
                FragmentManager fragmentManager = getCurrentFragmentManager();
                if (fragmentManager == null) {
                    fragmentManager = getSplitViewFragmentManager();
                }
                fragmentManager = fragmentManager != null ? fragmentManager : getSupportFragmentManager();

                Fragment fragment = fragmentManager.findFragmentById(R.id.menu_frame);
                if (fragment instanceof MessagingFragment) {
                    MessagingFragment customFragment = (MessagingFragment) fragment;
                    customFragment.setFabVisible(false);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                AppLogger.info("HomeScreenActivity", "Setting visibility of FAB button to visible based on search option expansion");
                FragmentManager fragmentManager = getCurrentFragmentManager();
                if (fragmentManager == null) {
                    fragmentManager = getSplitViewFragmentManager();
                }
                fragmentManager = fragmentManager != null ? fragmentManager : getSupportFragmentManager();


                // On collapse, content_frame and menu_frame are checked independently, so both
                // panes can restore their FAB.
                Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
                if (fragment instanceof ContactsFragment3) {
                    updateContentPane(getResources().getBoolean(R.bool.isTablet));
                } else if (fragment instanceof MessagingFragment) {
                    MessagingFragment customFragment = (MessagingFragment) fragment;
                    customFragment.setFabVisible(true);
                    // Collapse the toolbar's action view after the current event is handled
                    new Handler().post(() -> collapseToolbar());
                }

                Fragment menuFragment = fragmentManager.findFragmentById(R.id.menu_frame);
                if (menuFragment instanceof MessagingFragment) {
                    MessagingFragment customFragment = (MessagingFragment) menuFragment;
                    customFragment.setFabVisible(true);
                    configureMenuToolbar(false, (View.OnClickListener) null, -1);
                    // Collapse the menu toolbar's action view after the current event is handled
                    new Handler().post(() -> collapseMenuToolbar());
                }

                return true;
            }

            private void collapseToolbar() {
                toolbar.collapseActionView();
            }

            private void collapseMenuToolbar() {
                menuToolbar.collapseActionView();
                View menuToolbarCancelIcon = menuToolbar.findViewById(R.id.toolbar_cancel);
                menuToolbarCancelIcon.setVisibility(View.GONE);
            }

        });
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Unlike the expand and collapse handlers, this lookup does not try the split view
                // manager.
                FragmentManager fragmentManager = getCurrentFragmentManager();
                fragmentManager = fragmentManager != null ? fragmentManager : getSupportFragmentManager();

                Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
                if (fragment instanceof ContactsFragment3) {
                    ContactsFragment3 customFragment = (ContactsFragment3) fragment;
                    customFragment.onSearchFocusChanged(hasFocus);
                }


            }
        });
        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(getComponentName()));
        // Keeps the search field open as soon as the action view expands.
        searchView.setIconifiedByDefault(false); // Do not iconify the widget;
        // expand it by default

        searchMenuItem = menu.findItem(R.id.action_search);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu can be rebuilt by invalidateOptionsMenu, so the cached search item is refreshed
        // on each prepare.
        searchMenuItem = menu.findItem(R.id.action_search);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Block menu click while sign-in
        if (loginInProgress) {
            // Returning false while login is in progress leaves the menu click unhandled.
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The order of checks decides what back does: the split view dialog first, then the drawer,
     * then an expanded search, and only then fragment navigation.
     */
    @Override
    public void onBackPressed() {
        SplitViewFragment splitViewFragment = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
        if (splitViewFragment != null && splitViewFragment.isAdded()) {
            // Split view state is reset only in portrait before the dialog is dismissed.
            if (!AppUtils.isLandscape()) {
                splitViewFragment.resetState();
            }
            splitViewFragment.dismiss();
            return;
        }
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            AppLogger.info("HomeScreenActivity", "Closing the Navigation Drawer");
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            AppLogger.info("HomeScreenActivity", "Closing the Expanded SearchView");
            searchMenuItem.collapseActionView();
        } else {
            Fragment primaryFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            // On a single pane, these root screens send the task to the background instead of
            // finishing the activity. A WebViewFragment first gets a chance to go back in its own
            // history.
            if (isSinglePaneLayout()) {
                if (primaryFragment instanceof MessagingFragment || primaryFragment instanceof WebViewFragment
                        || primaryFragment instanceof CallsFragment || primaryFragment instanceof DialPadFragment) {
                    if (primaryFragment instanceof WebViewFragment
                            && ((WebViewFragment) primaryFragment).handleBackPressed()) {
                        AppLogger.debug("HomeScreenActivity", "handel landing web page back navigation");
                        return;
                    } else {
                        AppLogger.info("HomeScreenActivity", " Move the task containing this activity to the back of the activity stack");
                        moveTaskToBack(true);
                    }
                    return;
                }
            } else {
                Fragment secondaryFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                // On two panes, the selection in the primary list is cleared before the default
                // back handling removes the detail pane. ContactsFragment2 and
                // ConferenceParticipantsFragment consume back themselves, so super is not called
                // for them.
                if (secondaryFragment != null) {
                    if (secondaryFragment instanceof ContactsFragment) {
                        if (primaryFragment instanceof MessagingFragment) {
                            MessagingFragment messagingFragment = (MessagingFragment) primaryFragment;
                            messagingFragment.resetSelection(true);
                        }
                    } else if (secondaryFragment instanceof ContactDetailFragment || secondaryFragment instanceof CallHistoryFragment) {
                        if (primaryFragment instanceof CallsFragment) {
                            CallsFragment callsFragment = (CallsFragment) primaryFragment;
                            callsFragment.clearSelection();
                            callsFragment.setListVisible(true);
                        }
                    } else if (secondaryFragment instanceof ContactsFragment2) {
                        ((ContactsFragment2) secondaryFragment).handleBack();
                        return;
                    } else if (secondaryFragment instanceof ConferenceParticipantsFragment) {
                        ((ConferenceParticipantsFragment) secondaryFragment).close();
                        return;
                    }
                }
            }
            super.onBackPressed();
        }
    }

    private static void reportConfig() {
        ClipboardUtils.update(UserSession.getInstance().getClipboardText());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if ("action_voice_call".equalsIgnoreCase(getIntent().getAction())) {
            fromNotification = true;
            AppLogger.debug("AutomaticUpdateCheck", "From - onResume()");
        }
        // This branch runs on every resume after a pause. The very first resume takes the else
        // branch and only posts initializeSession.
        if (isActive) {
            isActive = false;
            // The update check is skipped when the activity was started with the voice-call
            // notification action. The match ignores case.
            if (!"action_voice_call".equalsIgnoreCase(getIntent().getAction())) {
                checkForUpdates();
                AppLogger.debug("AutomaticUpdateCheck", "From - onResume()");
            }
            if (isSinglePaneLayout()) {
                configureContentToolbar(true, null, -1);
            }
            AppSession.getInstance().refreshState();
            if (AppSession.isInitialized()) {
                AppSession.getInstance().getCallUiController(HomeScreenActivity.this).start();

            }
            HubManager.getInstance().refresh();
            Fragment res = getSupportFragmentManager().findFragmentByTag(ContactsFragment2.TAG);
            if (res != null) {
                if (res.isVisible() && !AppSession.getInstance().isContactsLoaded()) {
                    updateContentPane(false);
                }
            }
            if (getLaunchState().isPending()) {
                handlePendingLaunch();
            }
            if (AppUtils.isLoggedIn()) {
                refreshFromServer();
            }
            // The missed-call intent is processed once and then cleared, so a later resume does
            // not replay it.
            if (missedCallIntent != null) {
                AppLogger.debug("HomeScreenActivity", "Process mMissedCallIntent");
                AppSession.getInstance().getCallUiController(this).processIntent(missedCallIntent);
                missedCallIntent = null;
            }
            resumeSession();
        } else {
            // Posted rather than called, so session setup runs after onResume has returned.
            handler.post(() -> initializeSession());
        }
        // The offline header is re-evaluated on every resume, not only on the first one.
        NetworkMonitor networkMonitor = NetworkMonitor.getInstance();
        if (networkMonitor.isConnected(this))
            headerLayout.setVisibility(View.GONE);
        else
            headerLayout.setVisibility(View.VISIBLE);
    }

    private void initializeSession() {
        // The activity can start finishing between the post and this run, so nothing is attached
        // to the session in that case.
        if (isFinishing()) return;
        if (AppSession.isInitialized()) {
            if (AppSession.getInstance().isCallingEnabled())
                CallSettings.getInstance().getOutgoingCallOption();
            AppSession.getInstance().getCallUiController(this).start();
        }
        AppSession.getInstance().attachActivity(HomeScreenActivity.this);
        scheduleUiLoad();
    }

    private void scheduleUiLoad() {
        // Queued on the root view so the initial data load and permission checks run after the
        // current message, once the view is attached.
        rootView.post(this::onUiLoaded);
    }

    private void onUiLoaded() {
        AppLogger.debug("HomeScreenActivity", "After UI get loaded");
        if (AppUtils.isLoggedIn()) {
            refreshFromServer();
        }
        loadInitialData(true);
        checkRuntimePermissions(this);
    }

    @Override
    protected void onPause() {
        // The call UI controller is stopped before super.onPause, mirroring the start in the
        // resume paths.
        if (AppSession.isInitialized()) {
            AppSession.getInstance().getCallUiController(this).stop();
        }
        super.onPause();
        CallManager.getInstance().onActivityPaused();
        // Marks the next onResume as a return rather than a first launch.
        isActive = true;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Deferred so the post-resume work runs after the framework finishes resuming.
        handler.post(this::onPostResumeTasks);
    }

    private void onPostResumeTasks() {
        if (isFinishing()) return;
        if (AppSession.isInitialized()) {
            AppSession.getInstance().getCallUiController(this).postResume();
        }
        Call911Manager.checkEmergencyCalling(this);
        checkTokenExpiry();
        // A deferred intent is handled only while not paused, and only a clone is passed on. The
        // field is not cleared here, so it is handled again on each post-resume until something
        // else clears it.
        if (deferredIntent != null && !isActive) {
            handleIntent((Intent) deferredIntent.clone());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A failure to unregister is logged so the background bookkeeping below still runs.
        try {
            unregisterSystemReceiver(connectivityReceiver);
        } catch (Exception e1) {
            AppLogger.error("HomeScreenActivity", e1.getMessage(), e1);
        }
        AppUtils.onAppBackground();
        Preferences.flush();
        Preferences.putLong("BACKGROUND_START_TIME", System.currentTimeMillis());
    }

    @Override
    protected void onDestroy() {
        AppLogger.debug("HomeScreenActivity", "HomeScreenActivity onDestroy Started");
        if (AppSession.isInitialized()) {
            AppSession.getInstance().onActivityDestroyed(paused);
        }
        super.onDestroy();
        // The pending clipboard task is removed so it cannot run after the activity is destroyed.
        removeScheduledTask(clearTask);
        AppLogger.debug("HomeScreenActivity", "HomeScreenActivity onDestroy Completed");
        // Observer removal errors are caught and logged so the receivers below are still
        // unregistered.
        try {

            if (PermissionUtils.hasContactsPermission()) {
                getContentResolver().unregisterContentObserver(contactsObserver);
            }
            ConnectionStateMonitor.getInstance().unregisterObserver(contactsObserver);
        } catch (Exception e) {
            AppLogger.error("HomeScreenActivity", "Error while unregister observer", e);
        }
        unregisterLocalReceiver(gcmReceiver);
        unregisterLocalReceiver(dndReceiver);
        unregisterLocalReceiver(errorReceiver);
        unregisterLocalReceiver(signOutReceiver);
        unregisterSystemReceiver(networkReceiver);
        unregisterSystemReceiver(connectivityReceiver);
        if (clipChangedListener != null) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.removePrimaryClipChangedListener(clipChangedListener);
        }
    }

    private Timer refreshTimer;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        MenuInflater inflater = getMenuInflater();
        UCConfiguration ucConfiguration = CallController.getInstance().getUCConfiguration();
        //test for invite button on shortcut icons
        boolean isUCEnabled = ucConfiguration.isUCEnabled();
        // The invite menu is inflated only when UC is enabled and the view is the shortcut "more"
        // layout. The guest link item is shown only when a join link exists.
        if (isUCEnabled && view.getId() == R.id.shortcut_more_layout) {
            inflater.inflate(R.menu.send_meeting_invite_menu, menu);
            if (!TextUtils.isEmpty(ucConfiguration.getGuestJoinLink())) {
                menu.findItem(R.id.copyGuestJoinLink).setVisible(true);
            } else {
                menu.findItem(R.id.copyGuestJoinLink).setVisible(false);
            }
        }
        if (view.getId() == R.id.callRoomId
                || view instanceof WebView
                || view.getId() == R.id.slider) {
            inflater.inflate(R.menu.dialing_service_menu, menu);
        }
        String callingNumber = null;
        // Slider views carry the number to dial in their R.id.data tag.
        if (view.getId() == R.id.slider) {
            callingNumber = (String) view.getTag(R.id.data);

        }
        // Every item, including those from both inflated menus, gets this activity as its click
        // listener. When a number is present, it is attached as a "callingNumber" extra on each
        // item's intent.
        for (int index = 0; index < menu.size(); index++) {
            MenuItem menuItem = menu.getItem(index);
            menuItem.setOnMenuItemClickListener(this);

            if (!TextUtils.isEmpty(callingNumber)) {
                Intent intent = new Intent();
                intent.putExtra("callingNumber", callingNumber);
                menu.getItem(index).setIntent(intent);
            }
        }

    }


    public void setSearchVisible(boolean visible) {
        // The split view manager is preferred here, falling back to the activity's manager.
        FragmentManager fragmentManager = getSplitViewFragmentManager();
        fragmentManager = fragmentManager != null ? fragmentManager : getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.menu_frame);
        if (fragment instanceof MessagingFragment) {
            ((MessagingFragment) fragment).setFabVisible(visible);
        }
    }

    public void showHome() {
        showMessages((Bundle) null, (FragmentManager) null);
    }

    public void showMessages(Bundle bundle,
                             FragmentManager fragmentManagerLocal) {
        // A null bundle is replaced so the fragmentId lookups below can use -1 as the "not set"
        // value.
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (getTargetType() == DeploymentModel.TargetType.MESSAGING) {
            popBackStackTo(MessagingFragment.TAG);
        }

        // On a tablet outside the messaging target with no fragmentId, the caller's bundle gets
        // fragmentId 2008 and the split view dialog is shown instead.
        if (getTargetType() != DeploymentModel.TargetType.MESSAGING
                && getResources().getBoolean(R.bool.isTablet)
                && bundle.getInt("fragmentId", -1) == -1) {
            bundle.putInt("fragmentId", 2008);
            showSplitView(bundle);
            return;
        }
        FragmentManager fragmentManager = fragmentManagerLocal;
        FragmentTransaction fragmentTransaction = null;
        Fragment fragment = null;

        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        fragmentTransaction = fragmentManager.beginTransaction();
        int id = R.id.content_frame;
        // Reached with slide animations only on phones outside the messaging target with no
        // fragmentId. Every other case goes to menu_frame with no transition after resetting the
        // content pane.
        if (getTargetType() != DeploymentModel.TargetType.MESSAGING && bundle.getInt("fragmentId", -1) == -1) {
            fragmentTransaction.setCustomAnimations(
                    R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);

        } else {
            resetContentPane();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            id = R.id.menu_frame;
        }

        currentTitle = "Conversation Summary";

        fragment = fragmentManager
                .findFragmentByTag(MessagingFragment.TAG);
        // Only a newly created fragment is added to the back stack. An existing one is reused with
        // the new arguments.
        if (fragment == null) {
            AppLogger.debug("HomeScreenActivity", "MessagesFragment not found");
            fragment = new MessagingFragment();
            fragmentTransaction.addToBackStack(MessagingFragment.TAG);
        } else {
            AppLogger.debug("HomeScreenActivity", "MessagesFragment found");
        }
        fragment.setArguments(bundle);
        fragmentTransaction.replace(id, fragment,
                MessagingFragment.TAG);
        Analytics.getInstance().trackScreen(currentTitle);
        // Allowing state loss lets this run after state is saved, at the cost of the transaction
        // being lost if the activity is recreated.
        fragmentTransaction.commitAllowingStateLoss();

        invalidateOptionsMenu();
    }

    private void showPrimaryWeb(boolean fromNotification) {
        popBackStackTo(WebViewFragment.TAG);
        // On tablets, the content pane and its toolbar are hidden so the web page is the only
        // pane.
        if (getResources().getBoolean(R.bool.isTablet)) {
            findViewById(R.id.content_frame).setVisibility(View.GONE);
            findViewById(R.id.content_tool_bar).setVisibility(View.GONE);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        // While not paused, the whole back stack is emptied before the web fragment replaces
        // menu_frame.
        if (!isActive) {
            while (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStackImmediate();
            }
        }

        Fragment fragment = fragmentManager
                .findFragmentByTag(WebViewFragment.TAG);
        if (fragment == null) {
            AppLogger.debug("HomeScreenActivity", "PrimaryWebFragment not found");
            fragment = new WebViewFragment();
            LinkBean.Link landingPageLink;
            // Without a loaded deployment model, the landing URL comes from preferences and
            // defaults to about:blank.
            if (getConfigDetails() != null && getConfigDetails().getDeploymentModel() != null)
                landingPageLink = getConfigDetails().getDeploymentModel().getLandingPageLink();
            else {
                AppLogger.debug("HomeScreenActivity", "Config not loadded sending blank");
                landingPageLink = new LinkBean.Link();
                landingPageLink.setUrl(Preferences.getString("landing_page_url", "about:blank"));
            }
            ((WebViewFragment) fragment).setLink(landingPageLink);
            ((WebViewFragment) fragment).setFromNotification(fromNotification);
            // The notification flag and link are set only on a newly created fragment. A reused
            // one keeps its earlier values.
            fragmentTransaction.addToBackStack(WebViewFragment.TAG);

        } else {
            AppLogger.debug("HomeScreenActivity", "PrimaryWebFragment found");
        }
        fragmentTransaction.replace(R.id.menu_frame, fragment,
                WebViewFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
        invalidateOptionsMenu();
    }

    private void popBackStackTo(String backStackTo) {
        if (!isActive) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(
                    R.id.menu_frame);
            // The stack is cleared only when the fragment in menu_frame already has the requested
            // tag, ignoring case. Otherwise this does nothing.
            if (fragment != null && !TextUtils.isEmpty(fragment.getTag())
                    && fragment.getTag().equalsIgnoreCase(backStackTo)) {
                while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStackImmediate();
                }
            }
        }
    }

    public void showSplitView(Bundle extras) {
        SplitViewFragment splitViewFragment = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
        // While the dialog is showing, the existing instance takes the new arguments, so two split
        // views never share the tag.
        if (splitViewFragment != null && splitViewFragment.getDialog() != null && splitViewFragment.getDialog().isShowing()) {
            splitViewFragment.updateArguments(extras);
        } else {
            AppLogger.info("HomeScreenActivity", "Launching SplitViewFragment");
            splitViewFragment = new SplitViewFragment();
            splitViewFragment.setArguments(extras);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // Added without a container because the fragment shows itself as a dialog.
            fragmentTransaction.add(splitViewFragment, "SplitViewFragment");
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

}
