package org.belrito.iris.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.logging.AppLogger;
import com.belrito.android.common.activity.ActivityCallbacks;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.google.android.gms.common.api.GoogleApiClient;
import com.redcentric.connect_mobile.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.adapters.ContactListAdapter;
import org.belrito.iris.core.AppSession;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.MenuEntry;
import org.belrito.iris.listeners.NavigationListener;
import org.belrito.iris.fragments.AboutFragment2;
import org.belrito.iris.fragments.ChatFragment;
import org.belrito.iris.fragments.ContactsFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.CallLogFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.fragments.MessagesFragment;
import org.belrito.iris.fragments.ContactDetailFragment;
import org.belrito.iris.fragments.ContactDetailDialogFragment;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.user.UserSession;
import org.belrito.iris.util.ConfigResetHelper;
import org.belrito.iris.util.FeatureFlags;
import org.belrito.iris.util.AppUtils;

/**
 * This Activity will handle Side Drawer and will act as a container of
 * Android Fragments of the Application.
 */

public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener,
        View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener,
        ActivityCallbacks,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        ContactListAdapter.Listener, NavigationListener {

    MenuItem searchMenuItem;
    private ViewGroup parentView;
    private Timer refreshTimer;
    private Handler handler = new Handler();

    private List<BroadcastReceiver> receivers = new ArrayList<>();
    private DrawerLayout drawerLayout;
    private RecyclerView recyclerView;
    private ContactListAdapter listAdapter;

    private boolean isActive;
    private String pendingText;
    private Toolbar toolbar;
    private boolean paused;
    /**
     * Runs reportConfig when posted. resetConfiguration schedules it to run after a delay.
     */
    private Runnable clearTask = () -> reportConfig();

    public void resetConfiguration() {
        new ConfigResetHelper(this).reset();
        // Reset first, then report the configuration 20000 ms (20 s) later on this handler's
        // thread.
        handler.postDelayed(clearTask, 20000L);
    }

    public void postInitialization() {

        // Posted rather than called directly, so the drawer, menu and services are set up after
        // the current message on this thread finishes.
        handler.post(this::finishInitialization);
    }

    private void finishInitialization() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            closeDrawer();
        }
        updateSliderMenu();
        recyclerView.setAdapter(listAdapter);
        // One hour, which is 3,600,000 ms.
        AppSession.getInstance().setRefreshInterval(TimeUnit.HOURS.toMillis(1));
        initServices(true, this, -1);
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Toolbar and menu updates are skipped while the activity is paused.
                if (!paused) {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                    // When the menu frame is active, its fragment decides the toolbar. Otherwise
                    // the content frame's fragment sets both the toolbar and its titles.
                    if (isMenuFrameActive()) {
                        Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
                        updateToolbar(menuFragment);
                    } else {
                        updateToolbar(fragment);
                        updateToolbarTitles((TextView) toolbar.findViewById(R.id.toolbar_subtitle), (TextView) toolbar.findViewById(R.id.toolbar_title));
                    }
                    AppLogger.debug("HomeScreenActivity", "onBackStackChange " + fragment);
                    // Posted so the menu state is refreshed after this back stack callback has
                    // returned.
                    handler.post(this::refreshState);
                }

            }

            private void refreshState() {
                refreshMenuState();
            }
        });
    }

    /**
     * Builds the side menu from a typed array whose items each point to another typed array
     * describing one entry. Entries are added first and then removed when their feature is off.
     * Group headers with no surviving members are dropped, and a blank entry is put at index 0. If
     * any exception occurs, it is logged and the list built so far is returned, possibly without
     * the index 0 entry. The typed array is always recycled.
     */
    private ArrayList<MenuEntry> getSliderItems(Context context, int slot) {
        Resources r = context.getResources();
        TypedArray ta = r.obtainTypedArray(slot);
        ArrayList<MenuEntry> items = new ArrayList<>();
        int actionId;
        try {
            HashMap<Integer, ArrayList<MenuEntry>> menuMap = new HashMap<Integer, ArrayList<MenuEntry>>();
            for (int i = 0; i < ta.length(); i++) {
                TypedValue outVal = new TypedValue();
                ta.getValue(i, outVal);
                // getSliderItem returns null if reading the entry fails. The call on menu below
                // then throws, and the outer catch ends the loop.
                MenuEntry menu = getSliderItem(context, outVal.resourceId);
                // In the limited menu, the threshold depends on the target type. Entries whose
                // action id is at or below it are skipped, except directory, dial pad and the
                // second divider.
                if (AppUtils.isLimitedMenu()) {
                    if (getTargetType() == DeploymentModel.TargetType.WEB_VIEW)
                        actionId = R.integer.menu_divider_id_2;
                    else if (getTargetType() == DeploymentModel.TargetType.DIAL_PAD)
                        actionId = R.integer.menu_dialpad_id;
                    else
                        actionId = R.integer.menu_call_history_id;
                    // In the limited menu only entries past the threshold and a few fixed entries are kept
                    if (menu.getActionId() <= r.getInteger(actionId) && menu.getActionId() != r.getInteger(R.integer.menu_directory_id) && menu.getActionId() != r.getInteger(R.integer.menu_dialpad_id) && menu.getActionId() != r.getInteger(R.integer.menu_divider_id_2))
                        continue;
                }
                // Added before the feature checks, so each removal below takes back this same
                // entry. Whether it survived is read later through items.contains.
                items.add(menu);

                if (menu.getActionId() == getResources().getInteger(R.integer.menu_favorites_id) && !FeatureFlags.getInstance().isContactGroupsEnabled()) {
                    items.remove(menu);
                } else if (menu.getActionId() == getResources().getInteger(R.integer.menu_groups_id) && !FeatureFlags.getInstance().isContactGroupsEnabled()) {
                    items.remove(menu);
                } else if (menu.getActionId() == getResources().getInteger(R.integer.menu_use_voip)) {
                    if (!AppUtils.isVoipEnabled()) {
                        AppLogger.debug("HomeScreenActivity", "VOIP not enabled, removing VOIP option from side menu");
                        items.remove(menu);
                    } else {
                        ConfigDetailsBean configBean = AppUtils.getConfigDetails();
                        // False when there is no config or when only VoIP calling is supported.
                        // Otherwise it follows isCallVoipEnabled.
                        boolean useVoipManually = configBean != null && configBean.isOnlyVoIPCallingModeSupported() ? false
                                : configBean != null && configBean.isCallVoipEnabled();
                        if (!useVoipManually) {
                            AppLogger.debug("HomeScreenActivity", "VOIP is the only dialing options, So removed the use-voip UI");
                            items.remove(menu);
                        }

                        boolean checked = AppSession.getInstance().isVoipRegistered();
                        // Checked only when VoIP is registered and the outgoing call option equals
                        // 3.
                        checked = checked && CallSettings.getInstance().getOutgoingCallOption() == 3;
                        AppLogger.debug("HomeScreenActivity", "Outgoing Call Option :" + checked);
                        // The checked state is set even when the entry was just removed above.
                        menu.setChecked(checked);
                    }
                } else if (menu.getActionId() == getResources().getInteger(R.integer.menu_dialpad_id)) {
                    // Removed if the session disables the dial pad, if it is not enabled, or if
                    // the dial pad is already the target screen.
                    boolean remove = AppSession.getInstance().isDialpadDisabled();
                    remove = remove || !isDialpadEnabled();
                    remove = remove || getTargetType() == DeploymentModel.TargetType.DIAL_PAD;
                    if (remove) {
                        items.remove(menu);
                    }
                } else if (menu.getActionId() == getResources().getInteger(R.integer.menu_voicemail)) {
                    if (!AppUtils.isVoicemailEnabled())
                        items.remove(menu);
                } else if (menu.getActionId() == getResources().getInteger(R.integer.menu_message_id) || menu.getActionId() == getResources().getInteger(R.integer.menu_divider_id_1)) {
                    if (!AppUtils.isMessagingEnabled() || getTargetType() == DeploymentModel.TargetType.MESSAGING)
                        items.remove(menu);
                } else if (menu.getActionId() == r.getInteger(R.integer.menu_call_history_id)) {
                    if (getTargetType() == DeploymentModel.TargetType.RECENT_CALLS || !AppUtils.isCallHistoryEnabled()) {
                        items.remove(menu);
                    }
                } else if (menu.getActionId() == r.getInteger(R.integer.menu_help_id)) {
                    // Help is shown only when helpURL is not empty.
                    if (TextUtils.isEmpty(getString(R.string.helpURL)))
                        items.remove(menu);
                }
                // Each group records only its members that survived the filters. The map key is
                // still created by a group's first entry even when that entry was removed, so the
                // group is checked below.
                if (menu.getGroupId() != 0) {
                    //Get Child Items
                    ArrayList<MenuEntry> childMenuEntry = menuMap.get(menu.getGroupId());
                    if (childMenuEntry == null) {
                        childMenuEntry = new ArrayList<>();
                        if (items.contains(menu)) {
                            childMenuEntry.add(menu);
                        }
                        menuMap.put(menu.getGroupId(), childMenuEntry);
                    } else {
                        if (items.contains(menu))
                            childMenuEntry.add(menu);
                    }
                }
            }

            for (int groupId : menuMap.keySet()) {
                ArrayList<MenuEntry> childEntries = menuMap.get(groupId);
                if (childEntries == null || childEntries.size() == 0) {
                    // Removes an empty group's header by passing a new MenuEntry(groupId, 0, 0).
                    // It is found only if MenuEntry equality matches the header by group id.
                    items.remove(new MenuEntry(groupId, 0, 0));
                }
            }
            // Inserted after filtering, so it can never be removed by the checks above.
            items.add(0, new MenuEntry(0, 0, 0));
        } catch (Exception e) {
            AppLogger.error("HomeScreenActivity", "Exception while getting slider items", e);
        } finally {
            //Recycle Typed Array
            ta.recycle();
        }
        return items;
    }

    private MenuEntry getSliderItem(Context context, int slot) {
        Resources r = context.getResources();
        TypedArray ta = r.obtainTypedArray(slot);
        MenuEntry menu = null;
        try {
            // The indexes into the entry's array come from integer resources. The hint and the
            // group are optional and are read only when the array is long enough, at more than 3
            // and more than 4 items.
            menu = new MenuEntry(ta.getInt(r.getInteger(R.integer.actionId), 0),
                    ta.getResourceId(r.getInteger(R.integer.string), 0),
                    ta.getResourceId(r.getInteger(R.integer.drawable), 0));
            if (ta.length() > 3)
                menu.setActionHint(ta.getResourceId(r.getInteger(R.integer.actionHint), 0));
            if (ta.length() > 4)
                menu.setGroupId(r.getInteger(ta.getResourceId(r.getInteger(R.integer.groupId), 0)));
        } catch (Exception e) {
            AppLogger.error("HomeScreenActivity", "Exception while getting slider items", e);
        } finally {
            //Recycle Typed Array
            ta.recycle();
        }
        // Null if reading the entry failed.
        return menu;
    }

    public void showMessageDetails(Bundle bundle, FragmentManager fragmentManager) {
        // On tablets outside the messaging target, details open in the split view. With no split
        // view, or one showing messaging, the bundle is wrapped under "details" with id 2008.
        // Otherwise a bundle without an id gets 2009. A bundle that already has an id falls
        // through to the content frame path.
        if (getResources().getBoolean(R.bool.isTablet) && getTargetType() != DeploymentModel.TargetType.MESSAGING) {
            SplitViewFragment fragment = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
            if (fragment == null || (fragment != null && fragment.isShowing(MessagingFragment.TAG))) {
                Bundle args = new Bundle();
                args.putBundle("details", bundle);
                args.putInt("fragmentId", 2008);
                showInSplitView(args);
                return;

            } else if (bundle.getInt("fragmentId", -1) == -1) {
                bundle.putInt("fragmentId", 2009);
                showInSplitView(bundle);
                return;
            }
        }
        if (fragmentManager == null)
            fragmentManager = getSupportFragmentManager();
        MessagingFragment messagingFragment = (MessagingFragment) fragmentManager.findFragmentByTag(MessagingFragment.TAG);
        if (messagingFragment != null)
            messagingFragment.setDetailsShown(true);
        // Removes any earlier ContactsFragment and everything above it, so only one copy stays on
        // the stack.
        fragmentManager.popBackStack(ContactsFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
            searchMenuItem.collapseActionView();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        ContactsFragment fragment = new ContactsFragment();
        fragment.setArguments(bundle);
        // On phones, only the home screen and messaging entries are kept below the new fragment.
        if (!getResources().getBoolean(R.bool.isTablet))
            clearBackStackExceptHome();
        fragmentTransaction.replace(R.id.content_frame, fragment, ContactsFragment.TAG);
        fragmentTransaction.addToBackStack(ContactsFragment.TAG);
        // Allows commit after state was saved. The transaction can then be lost if the activity is
        // recreated.
        fragmentTransaction.commitAllowingStateLoss();
        if (getResources().getBoolean(R.bool.isTablet)) {
            // Set by openMessage on tablets, so the common dialog is closed once the details are
            // in the content frame.
            if (bundle.getBoolean("remove_view", false)) {
                ChatFragment fragment1 = (ChatFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
                if (fragment1 != null) fragment1.dismiss();
            }

        }
    }

    public void clearBackStackExceptHome() {
        String fragmentTag = null;
        // The home tag follows the target type. For any other type it stays null, and every entry
        // except messaging is popped.
        DeploymentModel.TargetType existingFragmentIndicator = getTargetType();
        switch (existingFragmentIndicator) {
            case WEB_VIEW:
                fragmentTag = WebViewFragment.TAG;
                break;
            case MESSAGING:
                fragmentTag = MessagingFragment.TAG;
                break;
            case RECENT_CALLS:
                fragmentTag = CallsFragment.TAG;
                break;
            case DIAL_PAD:
                fragmentTag = DialPadFragment.TAG;
                break;
        }
        // popBackStack is asynchronous, so the count and the entries do not change while this loop
        // runs. Popping by name inclusive also removes everything above that entry.
        for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
            FragmentManager.BackStackEntry backEntry = getSupportFragmentManager().getBackStackEntryAt(i);
            if (!backEntry.getName().equalsIgnoreCase(fragmentTag) && !backEntry.getName().equalsIgnoreCase(MessagingFragment.TAG)) {
                getSupportFragmentManager().popBackStack(backEntry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    public void openMessage(MessageBean messageBean) {
        openMessage(messageBean, false, 0);
    }

    public void openMessage(MessageBean messageBean, int viewID) {
        openMessage(messageBean, false, viewID);
    }

    public void openMessage(MessageBean messageBean, boolean generateCall, int viewId) {
        Bundle b = new Bundle();
        b.putSerializable("message", messageBean);
        // Carries the pending text into the details screen as its query.
        b.putString("queryString", pendingText);
        b.putBoolean("remove_view", getResources().getBoolean(R.bool.isTablet));
        b.putInt("launch_mode", viewId);
        if (generateCall) b.putString("actionString", "join");
        showMessageDetails(b, null);
    }

    public void startNewChat(boolean startedFromFab, List<?> list, int chatType, String multiSelectedContacts) {
        CallLogFragment fragment = new CallLogFragment();
        Bundle args = new Bundle();
        // from_fab is written only when true, so readers must default to false.
        if (startedFromFab)
            args.putBoolean(getString(R.string.from_fab), startedFromFab);
        args.putInt("chat_type", chatType);
        // Members are put only when the list is non-empty. The list must be Serializable, or this
        // cast throws ClassCastException.
        if (list != null && list.size() > 0)
            args.putSerializable("members", (Serializable) list);
        args.putString("shared_text", multiSelectedContacts);
        fragment.setArguments(args);
        getFragmentNavigator().push(fragment, CallLogFragment.TAG);
    }

    public void startNewChat(boolean startedFromFab, int chatType, String globalCallId) {
        CallLogFragment fragment = new CallLogFragment();
        Bundle args = new Bundle();
        if (startedFromFab)
            args.putBoolean(getString(R.string.from_fab), startedFromFab);
        args.putInt("chat_type", chatType);
        args.putString("conversation_id", globalCallId);
        fragment.setArguments(args);
        getFragmentNavigator().push(fragment, CallLogFragment.TAG);
    }

    public void startNewChat(boolean startedFromFab, List<?> list, int chatType) {
        AppLogger.info("HomeScreenActivity", "Launching new chat window without share text");
        // Collapses any expanded action view, such as search, before the chat screen opens.
        toolbar.collapseActionView();
        startNewChat(startedFromFab, list, chatType, null);
    }

    public void showUserProfile() {
        if (UserSession.getInstance().getUserProfile() != null) {
            AppLogger.info("HomeScreenActivity", "Launching User Profile Screen");
            MessagesFragment user = new MessagesFragment();
            Bundle args = new Bundle();
            String userId = UserSession.getInstance().getUserProfile().getImpId();
            // Prefers the IMP id and falls back to the user id when the IMP id is empty.
            args.putString("contactId", TextUtils.isEmpty(userId) ? UserSession.getInstance().getUserProfile().getUserId() : userId);
            user.setArguments(args);
            getFragmentNavigator().push(user, MessagesFragment.TAG);
        }
    }

    private void showSettings() {
        // When settings are disabled, nothing is shown.
        if (AppUtils.isSettingsEnabled()) {
            SettingsFragment settings = new SettingsFragment();
            getFragmentNavigator().push(settings, SettingsFragment.TAG);
        }
    }

    private void showAbout() {
        AboutFragment2 about = new AboutFragment2();
        getFragmentNavigator().push(about, AboutFragment2.TAG);
    }

    public void showContactDetails(Bundle args) {
        if (args != null) {
            args.putBoolean("nativeContact", false);
            // Content view requests open in the common dialog with id 2010, or as a fragment when
            // recent calls is the target. Other requests use a separate dialog.
            if (args.getBoolean("contentView", false)) {
                if (getTargetType() != DeploymentModel.TargetType.RECENT_CALLS) {
                    args.putInt("fragmentId", 2010);
                    showCommonDialog(args);
                } else {
                    showContactDetailFragment(args, null);
                }
            } else {
                showContactDetailDialog(args);
            }
        }
    }

    public void showNativeContactDetails(Bundle args) {
        AppLogger.info("HomeScreenActivity", "Launching Contact Profile Screen");
        if (args != null) {
            args.putBoolean("nativeContact", true);
            if (args.getBoolean("contentView", false)) {
                if (getTargetType() != DeploymentModel.TargetType.RECENT_CALLS) {
                    // Same routing as showContactDetails, with id 2011 and the native contact
                    // screen.
                    args.putInt("fragmentId", 2011);
                    showCommonDialog(args);
                } else {
                    showNativeContactDetailFragment(args, null);
                }
            } else {
                showContactDetailDialog(args);
            }
        }
    }

    private void showContactDetailDialog(Bundle args) {
        AppLogger.info("HomeScreenActivity", "Launching Contact Profile Screen");
        ContactDetailDialogFragment dialogFragment = new ContactDetailDialogFragment();
        dialogFragment.setArguments(args);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(dialogFragment, "ContactDetailDialogFragment");
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void showContactDetailFragment(Bundle args, FragmentManager fragmentManager) {
        if (args != null) {
            if (fragmentManager == null)
                fragmentManager = getSupportFragmentManager();
            // Both detail screens are popped, so at most one detail screen is on the stack.
            fragmentManager.popBackStack(ContactDetailFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.popBackStack(CallHistoryFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            AppLogger.info("HomeScreenActivity", "Launching Contact Profile Screen");
            ContactDetailFragment contactDetails = new ContactDetailFragment();
            contactDetails.setArguments(args);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
                    R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.content_frame, contactDetails, ContactDetailFragment.TAG);
            fragmentTransaction.addToBackStack(ContactDetailFragment.TAG);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    public void showNativeContactDetailFragment(Bundle args, FragmentManager fragmentManager) {
        if (fragmentManager == null)
            fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack(CallHistoryFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.popBackStack(ContactDetailFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        AppLogger.info("HomeScreenActivity", "Launching Contact Details Screen for Native contacts");
        CallHistoryFragment callHistory = new CallHistoryFragment();
        callHistory.setArguments(args);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.content_frame, callHistory, CallHistoryFragment.TAG);
        fragmentTransaction.addToBackStack(CallHistoryFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void showCommonDialog(Bundle args) {
        ChatFragment dialogFragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        // A new dialog is added only when none is showing.
        if (dialogFragment == null || dialogFragment.getDialog() == null || !dialogFragment.getDialog().isShowing()) {
            AppLogger.info("HomeScreenActivity", "Launching MainDialogFragment");
            dialogFragment = new ChatFragment();
            dialogFragment.setArguments(args);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(dialogFragment, "CommonDialogFragment");
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            if (dialogFragment.getDialog() != null && dialogFragment.getDialog().isShowing()) {
                // After dismiss, the dialog no longer reports showing, so the recursive call takes
                // the first branch and the recursion goes one level deep.
                dialogFragment.getDialog().dismiss();
                showCommonDialog(args);
            } else dialogFragment.update(args);
        }
    }

    public void dismissCommonDialog() {
        ChatFragment dialogFragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        if (dialogFragment != null)
            dialogFragment.dismiss();
    }

    /**
     * Null when no common dialog fragment exists.
     */
    public FragmentManager getCommonDialogFragmentManager() {
        ChatFragment fragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        if (fragment != null)
            return fragment.getChildFragmentManager();
        return null;
    }

    /**
     * Only tablets outside the messaging target have a split view. Otherwise, or when none is
     * attached, this returns null.
     */
    private FragmentManager getSplitViewFragmentManager() {
        if (getTargetType() != DeploymentModel.TargetType.MESSAGING && getResources().getBoolean(R.bool.isTablet)) {
            SplitViewFragment fragment = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
            if (fragment != null)
                return fragment.getChildFragmentManager();
        }
        return null;
    }
}
