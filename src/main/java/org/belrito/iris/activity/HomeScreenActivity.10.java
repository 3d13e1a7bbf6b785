package org.belrito.iris.activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.activity.ActivityCallback;
import com.belrito.android.logging.AppLogger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.contacts.XsiContact;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.android.gms.common.api.GoogleApiClient;
import com.redcentric.connect_mobile.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.belrito.iris.adapters.ContactListAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.AppContext;
import org.belrito.iris.datamodel.MenuEntry;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.directory.DirectoryFragment;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.CallSettingsFragment;
import org.belrito.iris.fragments.ContactDetailsFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.GroupDetailsFragment;
import org.belrito.iris.fragments.MessageThreadFragment;
import org.belrito.iris.fragments.MessagesFragment;
import org.belrito.iris.fragments.RosterFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.listeners.NavigationListener;
import org.belrito.iris.managers.CallSessionProvider;
import org.belrito.iris.managers.MucInviteManager;
import org.belrito.iris.managers.RoomManager;
import org.belrito.iris.managers.UserSession;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Preferences;
import org.belrito.iris.widget.CallFeatureWidgetProvider;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener, ActivityCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ContactListAdapter.ItemListener, NavigationListener {
    private Timer refreshTimer;
    private Dialog dialog;
    private Toolbar toolbar;
    private View rootView;
    private TextView badgeView;
    private TextView callRoomView;
    private AppContext app;
    private TextView joinRoomView;
    private ContactListAdapter listAdapter;
    private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;
    private RelativeLayout bannerLayout;
    private boolean isActive;
    /**
     * Created on the thread that constructs the activity, so posted tasks run on that thread's
     * looper.
     */
    private Handler handler = new Handler();

    private long lastResumeTime = 0;
    private boolean fromNotification = false;
    private List<BroadcastReceiver> receivers = new ArrayList<>();
    MenuItem searchMenuItem;
    private int backStackDepth = 0;

    private static final String TAG = "HomeScreenActivity";
    private AccessibilityManager accessibilityManager;
    private Runnable reportConfigTask = () -> reportConfig();

    /**
     * Uses the medium size while the badge is visible, and the navigation size when it is hidden
     * or null. Does nothing when callRoomView is null.
     */
    public void adjustCallRoomTextSize(TextView vlfBadge, TextView callRoomView) {
        if (vlfBadge != null && callRoomView != null) {
            if (vlfBadge.getVisibility() == View.VISIBLE) {
                callRoomView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.FixedMediumStyle));
            } else {
                callRoomView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.FixedNavigationStyle));
            }
        } else if(callRoomView !=  null) {
            callRoomView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.FixedNavigationStyle));
        }
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * Maps the URI host to a menu id and opens it. Returns false only for hosts not listed here.
     * Only handled URIs are logged to analytics.
     */
    public boolean handleUri(Uri data, View rootView) {
        String event = "unrecognized scheme";
        boolean handled = true;
        String host = data.getHost();
        int menuId = -1;
        String ref = data.getQueryParameter("ref");
        switch (host) {
            case "messages":
                menuId = 1001;
                break;
            case "callroom":
                menuId = 1002;
                break;
            case "favorites":
                menuId = 1005;
                break;
            case "groups":
                menuId = 1006;
                break;
            case "directory":
                menuId = 1007;
                break;
            case "profile":
                menuId = 1032;
                break;
            case "location":
                menuId = 1033;
                break;
            case "availability":
                menuId = 1031;
                break;
            case "settings":
                menuId = 1015;
                break;
            case "about":
                menuId = 1019;
                break;
            case "voicemail":
                menuId = 1025;
                break;
            case "dialpad":
                menuId = 1009;
                break;
            case "callhistory":
                // When call history is disabled the id stays -1. The URI still counts as handled
                // and is logged with the "unrecognized scheme" event.
                if (AppUtils.isCallHistoryEnabled()) {
                    menuId = 1010;
                }
                break;
            case "callsettings":
                menuId = 1034;
                break;
            case "weblink":
                AppLogger.e(TAG, "Launching Support Links fragment");
                ConfigDetailsBean configDetails = getConfigDetails();
                if (configDetails != null) {
                    LinkBean link = configDetails.getLinkBean();
                    // A missing link bean, or one whose type is not "direct", opens the menu entry
                    // instead of a single link.
                    if (link == null || !link.getType().equals("direct")) {
                        menuId = 1018;
                    } else {
                        // A null link list is treated as empty.
                        int linkSize = link.getLinks() != null ? link.getLinks().size() : 0;
                        for (int i = 0; i < linkSize; i++) {
                            String refName = link.getLinks().get(i).getRef();
                            if (!TextUtils.isEmpty(refName)) {
                                // The ref is matched case-insensitively, and an empty ref never
                                // matches. The first matching entry with a URL wins. Entries with
                                // a null URL are passed over and the search goes on.
                                if (!TextUtils.isEmpty(ref) && refName.equalsIgnoreCase(ref)) {
                                    LinkBean.Link urlLink = link.getLinks().get(i);
                                    if (urlLink != null && urlLink.getUrl() != null) {
                                        // Target "main" shows the link in place; any other or null
                                        // target goes through loadWebLink.
                                        if (urlLink.getTarget() != null && urlLink.getTarget().equalsIgnoreCase("main")) {
                                            showWebLink(urlLink);
                                        } else {
                                            loadWebLink(urlLink, true, true);
                                        }
                                        event = "OK";
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // With no config details, menuId stays -1, so the URI is logged as handled with
                // the "unrecognized scheme" event.
                break;
            case "close":
                dismissWebLink();
                // Returns early, so closing a web link is never logged to analytics.
                return true;
            default:
                AppLogger.d("DeepLink", "URL not supported");
                handled = false;
        }
        if (menuId != -1) {
            event = "OK";
            // On tablets, ids that shouldHideMenuItem reports are opened inside the split view
            // rather than through the menu.
            if (getResources().getBoolean(R.bool.isTablet) && shouldHideMenuItem(menuId)) {
                Bundle args = new Bundle();
                args.putInt("fragmentId", menuId);
                showSplitView(args);
            } else {
                launchMenuOption(-1, menuId, null, rootView);
            }
        }
        if (handled) {
            Analytics.getInstance().getTracker().logDeepLink(data.toString(), event);
        }
        return handled;
    }

    public ConfigDetailsBean getConfigDetails() {
        return AppUtils.getConfigDetails();
    }

    private boolean shouldSwitchTarget(Fragment currentFragment) {
        if (currentFragment == null) {
            return false;
        }
        boolean shouldSwitch = false;
        DeploymentModel.TargetType type = getLandingPage();
        // && binds tighter than ||, so each line is one landing type paired with its fragment. Any
        // other landing type never causes a switch.
        if (type == DeploymentModel.TargetType.MESSAGING && !(currentFragment instanceof MessagesFragment) ||
                type == DeploymentModel.TargetType.RECENT_CALLS && !(currentFragment instanceof CallHistoryFragment) ||
                type == DeploymentModel.TargetType.WEB_VIEW && !(currentFragment instanceof WebViewFragment) ||
                type == DeploymentModel.TargetType.DIAL_PAD && (!(currentFragment instanceof DialPadFragment))) {
            shouldSwitch = true;
        }
        // When a reset cannot happen now it is only marked pending. resetToLandingPage clears that
        // mark when it finishes.
        if (shouldSwitch) {
            if (getNavigationState().canResetNow()) {
                resetToLandingPage();
            } else {
                getNavigationState().setResetPending(true);
            }
        }
        return shouldSwitch;
    }

    private void updateEmptyText() {
        if (badgeView != null) {
            DeploymentModel.TargetType type = getLandingPage();
            if (type == DeploymentModel.TargetType.MESSAGING) {
                badgeView.setText(R.string.no_message_selected);
            } else if (type == DeploymentModel.TargetType.RECENT_CALLS) {
                badgeView.setText(R.string.no_call_selected);
            } else {
                badgeView.setText("");
            }
        }
    }

    public void resetToLandingPage() {
        // clear backstack
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops every back stack entry before showing the landing fragment, so the new landing
        // fragment does not sit on top of old entries. The pop must be immediate: an asynchronous
        // pop would leave the count unchanged inside this loop, and the loop would never end.
        while (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        }
        DeploymentModel.TargetType type = getLandingPage();
        if (type == DeploymentModel.TargetType.WEB_VIEW) {
            // Passes true when there are no config details.
            showPrimaryWeb(getConfigDetails() == null);
        } else if (type == DeploymentModel.TargetType.RECENT_CALLS) {
            showCallsFragment(null, null);
        } else if (type == DeploymentModel.TargetType.DIAL_PAD) {
            showDefaultFragment(null, null);
        } else {
            showMessages(null, null);
        }
        // the empty text depends on the landing page, update it
        updateEmptyText();
        getNavigationState().setResetPending(false);
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Reloads the landing list fragment shown in the menu frame.
     */
    public void refreshCurrentFragment() {
        if (isOnRootScreen()) {
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            if (currentFragment instanceof MessagesFragment) {
                ((MessagesFragment)currentFragment).reload();
            } else if (currentFragment instanceof CallHistoryFragment) {
                ((CallHistoryFragment)currentFragment).reload();
            } else if (currentFragment instanceof DialPadFragment) {
                ((DialPadFragment)currentFragment).reload();
            }
        }
    }

    public boolean isContentEmpty() {
        Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Also counts as empty when a fragment is found but is not added.
        return contentFragment == null || !contentFragment.isAdded();
    }

    public boolean isListShowing() {
        boolean listShowing = false;
        if (getResources().getBoolean(R.bool.isTablet)) {
            SplitViewFragment splitView = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
            if (splitView != null) {
                // On tablets the list counts as showing when the split view shows either the
                // messages list or a thread. With no split view it does not.
                listShowing = !splitView.isHidden(MessagesFragment.TAG) || !splitView.isHidden(MessageThreadFragment.TAG);
            }
        } else {
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            if (currentFragment instanceof MessagesFragment) {
                listShowing = true;
            } else {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (fragment instanceof MessagesFragment || fragment instanceof MessageThreadFragment) {
                    listShowing = true;
                }
            }
        }
        return listShowing;
    }

    public void refreshFragments(boolean fromForeground) {
        DeploymentModel.TargetType landingPage = getLandingPage();
        if (landingPage == DeploymentModel.TargetType.WEB_VIEW) {
            Fragment result = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            if (result instanceof WebViewFragment) {
                // Reloads only at the root entry, or when returning to the foreground.
                if (getSupportFragmentManager().getBackStackEntryCount() == 1 || fromForeground) {
                    ((WebViewFragment) result).reload();
                }
            }
        }
        Fragment result = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (result instanceof DirectoryFragment) {
            ((DirectoryFragment) result).onRefresh();
        }
    }

    public DeploymentModel.TargetType getLandingPage() {
        DeploymentModel.TargetType result = DeploymentModel.TargetType.MESSAGING;
        // -1 means no landing page has been stored, which gives the MESSAGING default.
        int valueIndex = Preferences.getInt("landing_page", -1);
        if (valueIndex != -1) {
            try {
                // The preference holds an ordinal of TargetType, so reordering the enum changes
                // which page a stored value selects. An out-of-range index such as 7, or a
                // negative one other than -1, throws. The catch logs it and keeps MESSAGING.
                result = DeploymentModel.TargetType.values()[valueIndex];
            } catch (Exception e) {
                AppLogger.exception(TAG, "Error while get landing page", e);
            }
        }
        return result;
    }

    private void handleSettingIntent(Intent intent) {
        AppLogger.d(TAG, "handleSettingIntent");
        if (null != intent && ("notification_settings".equalsIgnoreCase(intent.getAction()) || "widget_settings".equalsIgnoreCase(intent.getAction()))) {
            if (intent.getAction().equalsIgnoreCase("notification_settings")) {
                Analytics.getInstance().logEvent("Settings - Notification", "call control settings - notification");
            } else {
                Analytics.getInstance().logEvent("Settings - Widget", "call control settings - widget");
            }
            if (getResources().getBoolean(R.bool.isTablet)) {
                Bundle args = new Bundle();
                args.putInt("fragmentId", 2006);
                args.putBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM", AppUtils.isLaunchCallFromEnabled());
                showSplitView(args);
            } else {
                FragmentManager fm = getSupportFragmentManager();
                // Returns if call settings are already present, so a second copy is not stacked.
                if (fm.findFragmentByTag(CallSettingsFragment.TAG) != null) {
                    return;
                }
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                //don't clear the back stack if current displayed fragment is SettingsFragment
                if (!(getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingsFragment)) {
                    // clear back stack down to the first entry
                    while (fm.getBackStackEntryCount() > 1) {
                        // Pops immediately so the count drops on each pass. The loop keeps exactly
                        // one entry, the bottom one.
                        fm.popBackStackImmediate();
                    }
                }
                Fragment fragment = new CallSettingsFragment();
                Bundle args = new Bundle();
                args.putBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM", AppUtils.isLaunchCallFromEnabled());
                fragment.setArguments(args);
                ft.replace(R.id.content_frame, fragment, CallSettingsFragment.TAG);
                ft.addToBackStack(null);
                // collapse the expanded search view
                if (null != searchMenuItem) {
                    if (searchMenuItem.isActionViewExpanded()) {
                        searchMenuItem.collapseActionView();
                    }
                }
                // State loss is allowed because this intent can arrive after the state is saved.
                // The transaction may then be lost if the activity is restored.
                ft.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Recurses into every child fragment manager, whether or not the parent is attached. The
     * callback is made only to fragments that still have an activity.
     */
    private void propagateVisibility(FragmentManager fm, boolean isVisible) {
        List<Fragment> fragments = fm.getFragments();
        for (Fragment frag : fragments) {
            if (frag != null) {
                if (frag.getActivity() != null) {
                    if (frag instanceof ContactDetailsFragment) {
                        ((ContactDetailsFragment) frag).onVisibilityChanged(isVisible);
                    } else if (frag instanceof GroupDetailsFragment) {
                        ((GroupDetailsFragment) frag).onVisibilityChanged(isVisible);
                    } else if (frag instanceof RosterFragment) {
                        ((RosterFragment) frag).onVisibilityChanged(isVisible);
                    }
                }
                propagateVisibility(frag.getChildFragmentManager(), isVisible);
            }
        }
    }

    private void updateWidget(Context context) {
        if (AppUtils.isXsiEnabled() &&
                getResources().getBoolean(R.bool.xsiWidgetEnabled)) {
            AppLogger.d(TAG, "update XSI Widget");
            AppUtils.updateWidgets(1, CallFeatureWidgetProvider.class);
            // "notification_signin" is sent only when call-from is neither enabled nor requested.
            AppUtils.sendNotificationAction(this, ((!AppUtils.isCallFromEnabled() && !AppUtils.isCallFromRequested()) ? "notification_signin" : "notification_signin_call_from"));
        } else {
            // Without XSI or the widget flag, the call control notification preference is turned
            // off before the sign-out action is sent.
            Preferences.putBoolean("call_control_notification", false);
            AppUtils.sendNotificationAction(context, "notification_signout");
            AppUtils.updateWidgets(2, CallFeatureWidgetProvider.class);
        }
    }

    public void refreshDirectory() {
        FragmentManager fm;
        Fragment f;
        boolean tablet = getResources().getBoolean(R.bool.isTablet);
        if (tablet) {
            // On tablets the directory lives in the split view's manager, which may be null. In
            // that case nothing is reloaded.
            fm = getSplitViewFragmentManager();
        } else {
            fm = getSupportFragmentManager();
        }
        if (fm != null) {
            f = fm.findFragmentByTag(DirectoryFragment.TAG);
            if (f != null) {
                ((DirectoryFragment) f).reload();
            }
        }
    }

    public void enableAccessibility() {
        if (accessibilityManager != null) {
            boolean isEnabled = accessibilityManager.isEnabled();
            if (isEnabled) {
                MessagesFragment messagingFragment = (MessagesFragment) getSupportFragmentManager().findFragmentByTag(MessagesFragment.TAG);
                if (messagingFragment != null && messagingFragment.getView() != null) {
                    messagingFragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                }
            }
        }
    }

    public void disableAccessibility() {
        if (accessibilityManager != null) {
            boolean isEnabled = accessibilityManager.isEnabled();
            if (isEnabled) {
                MessagesFragment messagingFragment = (MessagesFragment) getSupportFragmentManager().findFragmentByTag(MessagesFragment.TAG);
                if (messagingFragment != null && messagingFragment.getView() != null) {
                    // NO_HIDE_DESCENDANTS hides the whole messages subtree from accessibility
                    // services; enableAccessibility restores it with YES. Both act only while a
                    // service is enabled.
                    messagingFragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                }
            }
        }
    }

    private void updateRoomButtons() {
        XsiContact activeContact = CallSessionProvider.getInstance().getActiveContact();
        int state = RoomManager.getInstance().getRoomState(activeContact);
        UserProfileData profileData = UserSession.getInstance().getUserProfile();
        if (state == 2) {
            joinRoomView.setVisibility(View.VISIBLE);
            joinRoomView.setText(R.string.join_room);
            callRoomView.setVisibility(View.GONE);
            if (bannerLayout.getVisibility() == View.GONE) {
                bannerLayout.setVisibility(View.VISIBLE);
            }
        } else if (state == 1) {
            joinRoomView.setVisibility(RoomManager.getInstance().canJoinRoom() ? View.VISIBLE : View.GONE);
            callRoomView.setVisibility(RoomManager.getInstance().canCallRoom(activeContact) ? View.VISIBLE : View.GONE);
            callRoomView.setText(AppUtils.isJoinRoomMode() ? R.string.join_room : R.string.call_room);

            if (profileData != null) {
                String roomId = RoomManager.getInstance().getRoomId(profileData.getUserId(), profileData.getImpId());
                if (MucInviteManager.getInstance().isJoined(roomId)) {
                    joinRoomView.setText(R.string.menu_leave_room);
                } else {
                    joinRoomView.setText(R.string.join_room);
                }
            }
            if (!RoomManager.getInstance().canJoinRoom() && !RoomManager.getInstance().canCallRoom(activeContact)) {
                bannerLayout.setVisibility(View.GONE);
            }
        } else {
            joinRoomView.setVisibility(View.GONE);
        }
        XsiContact currentContact = CallSessionProvider.getInstance().getActiveContact();
        // For every state except 2, this overrides the call room visibility set in the state 1
        // branch. Outside restricted mode it also hides the button when the active contact does
        // not support room calls.
        if (state != 2) {
            callRoomView.setVisibility(RoomManager.getInstance().canCallRoom(activeContact) ? View.VISIBLE : View.GONE);
            if (currentContact != null && !AppUtils.isRestrictedMode() && !RoomManager.getInstance().supportsRoomCall(currentContact)) {
                callRoomView.setVisibility(View.GONE);
            }
        }
        if(!AppUtils.isRestrictedMode()) {
            callRoomView.setOnLongClickListener(this);
        }
        // The banner's final visibility depends only on the two buttons: it is shown when at least
        // one is visible.
        if (callRoomView.getVisibility() == View.GONE && joinRoomView.getVisibility() == View.GONE) {
            bannerLayout.setVisibility(View.GONE);
        } else {
            bannerLayout.setVisibility(View.VISIBLE);
        }
    }

    public String getCurrentWindowId() {
        FragmentManager fm = getCurrentFragmentManager();
        // Falls back to the support manager when there is no current fragment manager.
        if (fm == null) {
            fm = getSupportFragmentManager();
        }
        MessageBean threadObject = null;
        String windowId = null;
        MessageThreadFragment threadFragment = (MessageThreadFragment) fm.findFragmentByTag(MessageThreadFragment.TAG);
        if (threadFragment != null) {
            threadObject = threadFragment.getMessage();
            if (threadObject != null) {
                windowId = threadObject.getWindowId();
            }
        }
        return windowId;
    }

    public boolean isCurrentWindow(String recipientId) {
        if (!TextUtils.isEmpty(recipientId)) {
            String currentWindowId = getCurrentWindowId();
            // equalsIgnoreCase returns false for a null argument, so this is false when no thread
            // is open.
            return recipientId.equalsIgnoreCase(currentWindowId);
        }
        return false;
    }

    public void onCallEnded() {
        AppLogger.d(TAG, "ended");
        AppLogger.d("AutomaticUpdateCheck", "From - onCallended");
        // The flag is consumed once: the tasks run for the first call end after it is set, and the
        // flag is then cleared.
        if (fromNotification) {
            onCallEndedTasks();
            fromNotification = false;
        }
        // Refreshes 1000 ms after the call ends. Interval 0 makes the presence request go ahead
        // unless one was sent in the same millisecond.
        handler.postDelayed(this::onDelayedRefresh, 1000);
    }

    private void onDelayedRefresh() {
        refreshPresence(0, true);
        refreshAccountState();
    }

    // Skips the request when the last one was made less than interval ms ago
    private void refreshPresence(long interval, boolean updateAvatarPresence) {
        if (AppUtils.isPresenceEnabled()) {
            // A value of 0 means no request has been made yet, so the first call always fetches.
            // Example: with interval 30000, a last request at 100000 and now at 120000, the
            // elapsed 20000 is not above 30000, so the call is skipped.
            if (lastResumeTime == 0 || (System.currentTimeMillis() - lastResumeTime) > interval) {
                // Stays null when avatar presence need not be redrawn; the fetch is still issued
                // in that case.
                Callback<PresenceInfoResponse> callback = null;
                if (updateAvatarPresence) {
                    callback = new Callback<PresenceInfoResponse>() {
                        @Override
                        public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                            updatePresenceViews();
                            if (getLandingPage() == DeploymentModel.TargetType.WEB_VIEW) {
                                Fragment result = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
                                if (result instanceof WebViewFragment) {
                                    ((WebViewFragment) result).updatePresence();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
                        }
                    };
                }
                ApiClient.getInstance().fetchPresenceInfo(callback);
                // The timestamp is taken when the request is sent, not when it answers. A failed
                // request therefore still starts the skip window.
                lastResumeTime = System.currentTimeMillis();
            }
        }
    }

    public void scheduleSliderRefresh(boolean force) {
        // Posted so the check runs after the view's pending work. rootView must be non-null here,
        // because it is dereferenced before the posted check runs.
        rootView.post(() -> refreshVoipOption(force));
    }

    private void refreshVoipOption(boolean force) {
        // Skipped when the activity was started with the launch_login extra set.
        if (null != rootView && !getIntent().getBooleanExtra("launch_login", false) && listAdapter != null) {
            MenuEntry item = listAdapter.getItemByMenuId(getResources().getInteger(R.integer.menu_use_voip));
            boolean isXs = AppUtils.isVoipAvailable();
            // Rebuilds the slider only when VoIP availability and the menu entry disagree, or when
            // forced. Example: VoIP available with no entry listed rebuilds; VoIP available with
            // the entry present does nothing.
            if ((isXs && null == item) || (!isXs && null != item) || force) {
                AppLogger.d(TAG, "VOIP option not listed, update slider menu list");
                updateSliderMenu();
            }
        }
    }
}
