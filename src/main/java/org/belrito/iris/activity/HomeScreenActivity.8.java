package org.belrito.iris.activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.logging.Logger;
import com.belrito.android.common.activity.ActivityCallback;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.xsilibrary.core.CallPullInfo;
import com.belrito.android.xsilibrary.core.XsiProfileResponse;
import com.belrito.android.xsilibrary.model.XsiContact;
import com.google.android.gms.common.api.GoogleApiClient;
import com.redcentric.connect_mobile.R;

import io.reactivex.n;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.belrito.iris.adapters.SideMenuAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.datamodel.NotificationItem;
import org.belrito.iris.datamodel.SideMenuItem;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.ChatFragment;
import org.belrito.iris.fragments.DialpadFragment;
import org.belrito.iris.fragments.RequestResultFragment;
import org.belrito.iris.fragments.ResultDialogFragment;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.location.LocationHelper;
import org.belrito.iris.location.LocationStateListener;
import org.belrito.iris.managers.CallManager;
import org.belrito.iris.managers.CallSessionProvider;
import org.belrito.iris.managers.ConnectionStateMonitor;
import org.belrito.iris.managers.RoomCallManager;
import org.belrito.iris.managers.RoomManager;
import org.belrito.iris.managers.XsiProfileManager;
import org.belrito.iris.session.AppSession;
import org.belrito.iris.util.AppUtils;

public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener,
        ActivityCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, SideMenuAdapter.Listener, LocationStateListener {

    private ViewGroup callProgressContainer;
    private SlidingLayer slidingLayer;
    private RelativeLayout headerLayout;
    private Dialog dialog;
    private boolean loginInProgress = false;
    private TextView joinRoomView, callRoomView;
    private TextView badgeView;
    private AccessibilityManager accessibilityManager;
    private Timer refreshTimer;
    private String currentTitle = null;
    private LocationHelper connectionEvent;
    private SideMenuAdapter listAdapter;
    private Toolbar toolbar;
    private View rootView;
    MenuItem searchMenuItem;

    private List<BroadcastReceiver> broadcastReceivers = new ArrayList<>();
    private ArrayList<SideMenuItem> menuItems;

    /**
     * A null notification closes the sliding layer if it is open and restores normal navigation; a
     * non-null one opens the layer first, then shows the item.
     */
    private void openNotification(NotificationItem notification) {
        Logger.info("HomeScreenActivity", "Opening the Notification in the Snackbar");
        if (notification != null) {
            if (!slidingLayer.isOpened()) {
                toggleNotificationLayer();
            }
            showNotification(notification);
        } else {
            if (slidingLayer.isOpened()) {
                toggleNotificationLayer();
            }
            resetNavigation();
        }
    }

    /**
     * Callable from any thread; the menu refresh itself always runs on the UI thread.
     */
    public void postUiRefresh() {
        runOnUiThread(this::refreshUi);
    }

    private void refreshUi() {
        updateMenuState();
    }

    public void refreshState() {
        postUiRefresh();
    }

    /**
     * While mode is true, normal navigation is replaced by the given listener and icon; false
     * restores the default navigation.
     */
    public void setNavigationMode(boolean mode, View.OnClickListener listener, int navIcon) {
        loginInProgress = mode;
        this.applyNavigation(!loginInProgress, listener, navIcon);
    }

    public void applyNavigation(boolean enable, View.OnClickListener listener, int icon) {
        if (enable) {
            resetNavigation();
        } else {
            // An icon of -1 clears the navigation icon but still installs the listener.
            if (icon != -1) {
                Drawable drawable = AppUtils.getTintedDrawable(icon, R.color.ContentBackground);
                toolbar.setNavigationIcon(drawable);
            } else {
                toolbar.setNavigationIcon(null);
            }

            toolbar.setNavigationOnClickListener(listener);
        }
        updateToolbarVisibility();
    }

    private void updateToolbarVisibility() {
        // The order of checks matters: tablet web-view targets hide the toolbar even on the
        // landing page.
        if (this.getResources().getBoolean(R.bool.isTablet) && getTargetType() == DeploymentModel.TargetType.WEB_VIEW) {
            toolbar.setVisibility(View.GONE);
        } else if (this.isLandingPageShown()) {
            toolbar.setNavigationIcon(null);
            if (this.getResources().getBoolean(R.bool.isTablet)) {
                // On the landing page, only a tablet in landscape keeps the toolbar, with its
                // count, title, subtitle and cancel views hidden.
                if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    hideToolbarView(R.id.unreadcount);
                    hideToolbarView(R.id.toolbar_title);
                    hideToolbarView(R.id.toolbar_subtitle);
                    hideToolbarView(R.id.toolbar_cancel);
                    toolbar.setVisibility(View.VISIBLE);
                } else {
                    toolbar.setVisibility(View.GONE);
                }
            } else {
                toolbar.setVisibility(View.GONE);
            }
        } else {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    private void hideToolbarView(int id) {
        if (toolbar != null) {
            View view = toolbar.findViewById(id);

            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each call pops at most one entry. With isAll, a single remaining content entry closes the
     * content pane instead of being popped. Without isAll, the last entry of the support stack is
     * never popped.
     */
    public void popFragmentStack(boolean isAll) {

        if (isAll) {
            FragmentManager fragmentManager = getContentFragmentManager();

            if (fragmentManager != null) {
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    if (fragmentManager.getBackStackEntryCount() == 1) {
                        closeContentPane();
                        return;
                    } else {
                        fragmentManager.popBackStackImmediate();
                    }
                }
            }

        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 1) {
                fragmentManager.popBackStackImmediate();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.info("HomeScreenActivity", "[onActivityResult] requestCode:" + requestCode + ",resultCode:" + resultCode + ",data:" + (data != null ? data.toString() : ""));

        super.onActivityResult(requestCode, resultCode, data);

        // Code 10112 returns early and is never forwarded to the result dialog. Every other code,
        // known or not, reaches the forwarding step below.
        if (requestCode == 1020) {

            RequestResultFragment fragment = (RequestResultFragment) getSupportFragmentManager().findFragmentByTag(RequestResultFragment.TAG);
            if (fragment != null) {
                fragment.onResultReceived();
            }

        } else if (requestCode == 10010) {
            if (resultCode == RESULT_OK) {
                if (connectionEvent != null) {
                    Logger.debug("HomeScreenActivity", "Location::log Device Location service is accepted");
                    connectionEvent.setLocationServiceEnabled(true);
                }
            } else if (resultCode == RESULT_CANCELED) {
                Logger.debug("HomeScreenActivity", "Location::log Device Location service is rejected");
            }
        } else if (requestCode == 10020) {
            if (data != null) {
                int notificationId = data.getIntExtra("id", -1);
                if (notificationId == 1012) {
                    onUpdateRequested();
                }
            }
        } else if (requestCode == 10112) {
            AppUtils.handlePermissionResult(this, false);
            return;
        }

        DialogFragment fragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(ResultDialogFragment.TAG);
        // Results go to the result dialog only while it is visible or its dialog is showing.
        if (fragment != null && (fragment.isVisible() || (fragment.getDialog() != null && fragment.getDialog().isShowing()))) {
            if (fragment instanceof ResultDialogFragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void clearConnectionNotification() {
        ConnectionStateMonitor.State state = ConnectionStateMonitor.getInstance().find(200);

        if (state != null) {
            ConnectionStateMonitor.getInstance().remove(state);
        }
    }

    /**
     * A "refresh token" value triggers one refreshRoomInfo call with a new observer whose refresh
     * flag is false. That second observer ignores a further "refresh token", so at most one
     * refresh follows each original request.
     */
    public io.reactivex.f.b_2 createSessionObserver(final boolean isSessionRefreshRequired, final XsiContact ownContactInfo) {
        return new io.reactivex.f.b_2() {

            @Override
            public void onComplete() {
                AppUtils.dismissProgressDialog();
            }

            @Override
            public void onError(Throwable e) {
                Logger.error("HomeScreenActivity", e.getMessage(), e);
                // The toast is posted through runOnUiThread, so this callback may run on any
                // thread.
                runOnUiThread(this::showRoomInfoError);
            }

            private void showRoomInfoError() {
                Toast.makeText(HomeScreenActivity.this, getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                AppUtils.dismissProgressDialog();
            }

            @Override
            public void onNext(Object obj) {
                if (isSessionRefreshRequired) {
                    if (obj instanceof String && ((String) obj).equalsIgnoreCase("refresh token")) {
                        ApiClient.getInstance().refreshRoomInfo(ownContactInfo, createSessionObserver(false, ownContactInfo));
                    }
                }
            }
        };
    }

    private void joinSideMenuRoom() {

        Logger.debug("HomeScreenActivity", "Joing room from side menu");
        // Room type 2 opens a URL from RoomManager. Other types toggle the user's own room: leave
        // if active, join otherwise.
        if (RoomManager.getInstance().getRoomType(ApiClient.getInstance().getUserId()) == 2) {
            String url = RoomManager.getInstance().getWebexUrl(null, ApiClient.getInstance().getUserId());
            if (!TextUtils.isEmpty(url)) {
                AppUtils.openUrl(url);
            } else {
                Logger.debug("HomeScreenActivity", "Webex url is empty");
                Toast.makeText(this, getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
            }

        } else {
            XsiContact ownContactInfo = CallSessionProvider.getInstance().getOwnContact();
            // Without an own contact the menu is not refreshed, because this return skips
            // updateMenuState.
            if (ownContactInfo == null) {
                Logger.debug("HomeScreenActivity", "ownContactInfo is null");
                return;
            }

            String roomId = RoomManager.getInstance().getRoomId(ownContactInfo.getUserId(), ownContactInfo.getName());
            if (roomId != null) {
                if (RoomCallManager.getInstance().isRoomActive(roomId)) {
                    Logger.debug("HomeScreenActivity", "Room is active called leaveRoom");
                    RoomCallManager.getInstance().leaveRoom(roomId, false);
                } else {
                    Logger.debug("HomeScreenActivity", "Room is not active called joinRoom");
                    joinRoom(roomId, ownContactInfo.getName());
                }
            } else {
                Logger.debug("HomeScreenActivity", "joinRoom --- roomId is null");
            }
        }
        updateMenuState();
    }

    public void joinRoom(String roomId, String roomName) {
        // Both null and empty room ids are rejected.
        if (TextUtils.isEmpty(roomId)) {
            Logger.debug("HomeScreenActivity", "joinRoom() - roomId is null");
            return;
        }

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment instanceof ChatFragment) {
            ChatFragment messageFragment = (ChatFragment) fragment;
            MessageBean messageBean = messageFragment.getMessage();
            // If the open chat already belongs to this room, it is refreshed instead of being
            // reopened. For roomId "r1", the window ids "r1" and "r1-x" both match, and "R1"
            // matches through the case-insensitive equality.
            if (!TextUtils.isEmpty(messageBean.getWindowId())
                    && ((messageBean.getWindowId().startsWith(roomId) || messageBean
                    .getWindowId().equalsIgnoreCase(roomId)))) {
                messageFragment.refreshRoom();
                return;
            }
        }

        ArrayList<MessageBean> msgs = ((IrisApp) getApplicationContext())
                .getMessageModel().getRoomMessages(roomId, roomName, 1);
        // Only the first returned message is opened. A null or empty result does nothing.
        if (msgs != null && msgs.size() > 0) {
            showMessage(msgs.get(0), true, 0);
        }
    }

    private void subscribePullCall(boolean silent) {
        // Without a cached profile, nothing happens and no error is shown, even when the request
        // is not silent.
        if (XsiProfileManager.getInstance().getProfile() == null) return;

        XsiProfileManager.getInstance().fetchXsiProfile()
                .subscribeOn(io.reactivex.h.a_2.a())
                .flatMap(xsiProfileResponse -> toCallPullInfo(xsiProfileResponse))
                .observeOn(io.reactivex.a.b.a_2.a())
                .flatMap(phoneDetails -> handlePullCallAvailability(silent, phoneDetails))
                .flatMap(phoneDetails -> pullCall(silent, phoneDetails))
                .subscribeOn(io.reactivex.h.a_2.a())
                .observeOn(io.reactivex.a.b.a_2.a())
                .subscribe(result -> {
                            postUiRefresh();
                        },
                        e -> onPullCallError(silent, e));
    }

    private static io.reactivex.s<CallPullInfo> toCallPullInfo(XsiProfileResponse xsiProfileResponse) throws Exception {
        if (xsiProfileResponse != null) {
            CallPullInfo pullCallResponse = xsiProfileResponse.getCallPullInfo();
            // A response counts as having a pull call only if it carries a non-empty number.
            if (pullCallResponse != null && !TextUtils.isEmpty(pullCallResponse.getNumber())) {
                return n.just(pullCallResponse);
            }
        }
        return n.empty();
    }

    // In silent mode only updates the side menu for the pull call entry and stops the chain
    private io.reactivex.s<CallPullInfo> handlePullCallAvailability(boolean silent, CallPullInfo phoneDetails) throws Exception {
        // Silent mode only updates the menu. The adapter hides the pull-call entry when there are
        // no details, and the entry is also removed from menuItems.
        if (silent) {
            if (listAdapter != null) {
                listAdapter.setPullCallHidden(phoneDetails == null);
                updateMenuState();
            }

            if (phoneDetails == null) {
                SideMenuItem pullCallItem = getMenuItem(getApplicationContext(), R.array.menu_pullcall);
                if (menuItems != null) {
                    menuItems.remove(pullCallItem);
                }
            }
            return n.empty();
        }
        return n.just(phoneDetails);
    }

    private io.reactivex.s<CallPullInfo> pullCall(boolean silent, CallPullInfo phoneDetails) throws Exception {
        if (!silent) {
            if (phoneDetails != null && !TextUtils.isEmpty(phoneDetails.getNumber())) {
                Analytics.getInstance().setCallSource(null);
                // The same separator-free number is stored as the pull number and dialled. For
                // example, "+1 (555) 010-2000" becomes "+15550102000".
                CallManager.getInstance().setPullNumber(PhoneNumberUtils.stripSeparators(phoneDetails.getNumber()));
                CallManager.getInstance().makeCall(this, PhoneNumberUtils.stripSeparators(phoneDetails.getNumber()), 1);
            } else {
                showErrorDialog(getString(R.string.error),
                        getString(R.string.pull_call_error));
            }
        }
        return n.empty();
    }

    /**
     * Silent failures are swallowed; only explicit pull requests show the error dialog.
     */
    private void onPullCallError(boolean silent, Throwable e) throws Exception {
        if (!silent) {
            showErrorDialog(getString(R.string.error),
                    getString(R.string.pull_call_error));
        }
    }

    private void callNumberDeepLink(String callee) {
        Logger.debug("DeepLink", "Calling Number " + callee);
        ConfigDetailsBean configBean = AppUtils.getConfigDetails();
        // With the preview option on, the number is only placed in the dial pad and not dialled.
        // Otherwise an active call leads to a context menu for choosing what to do, and with no
        // active call the number is dialled at once.
        if (configBean != null && configBean.getPreviewUrlSchemeNumberToDialInDialPad()) {
            Bundle bundle = new Bundle();
            bundle.putString("NUMBER_TO_DIAL", callee);
            bundle.putBoolean("AUTO_DIAL", false);
            showDialPad(bundle, null);
        } else {
            if (CallManager.getInstance().hasActiveCall()) {
                // Posting to rootView defers the menu until the view can show it.
                rootView.post(() -> openCallContextMenu(callee));
            } else {
                CallManager.getInstance().makeCall(this, callee, 1);
            }
        }
    }

    private void openCallContextMenu(String callee) {
        // The callee travels to the context-menu handler through the R.id.data tag.
        rootView.setTag(R.id.data, callee);
        // Registering only around openContextMenu keeps rootView free of a context menu at other
        // times, such as on long press.
        registerForContextMenu(rootView);
        openContextMenu(rootView);
        unregisterForContextMenu(rootView);
    }

    public void showDialPad(Bundle bundle, FragmentManager fragmentManager) {
        clearDialogState(DialpadFragment.TAG);
        resetCallState();

        if (bundle == null) {
            bundle = new Bundle();
        }

        // Tablets that are not dial-pad targets show the dial pad through showFragmentById with
        // fragmentId 2002. A bundle that already carries a fragmentId skips this redirect.
        if (getTargetType() != DeploymentModel.TargetType.DIAL_PAD && getResources().getBoolean(R.bool.isTablet) && bundle.getInt("fragmentId", -1) == -1) {
            bundle.putInt("fragmentId", 2002);
            showFragmentById(bundle);
            return;
        }
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        int containerId;
        currentTitle = "DialPad";
        Analytics.getInstance().trackScreen(currentTitle);
        if (getTargetType() == DeploymentModel.TargetType.DIAL_PAD) {
            resetCallState();
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            containerId = R.id.menu_frame;
        } else {
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
                    R.anim.slide_out_right);
            containerId = R.id.content_frame;
        }

        Fragment fragmentByTag = fragmentManager.findFragmentByTag(DialpadFragment.TAG);

        // Only a newly created dial pad gets the bundle and a back-stack entry. An existing one is
        // replaced in place, keeps its earlier arguments and adds no new entry.
        if (fragmentByTag == null) {
            Logger.debug("HomeScreenActivity", "DialpadFragment not found");
            fragmentByTag = new DialpadFragment();
            fragmentByTag.setArguments(bundle);
            transaction.addToBackStack(DialpadFragment.TAG);
        } else {
            Logger.debug("HomeScreenActivity", "DialpadFragment found");
        }
        transaction.replace(containerId, fragmentByTag, DialpadFragment.TAG);
        // This commit can run after the state has been saved; such a transaction is not restored
        // if the activity is recreated.
        transaction.commitAllowingStateLoss();
        invalidateOptionsMenu();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Configuration changes that arrive before launch is ready are ignored.
        if (!launchState().isReady()) {
            return;
        }
        Logger.debug("HomeScreenActivity", "{=} on configuration changed");
        // Phones without rotation support rebuild the whole screen, deferred until after layout.
        if (!getResources().getBoolean(R.bool.isTablet) && !AppUtils.isRotationSupported()) {
            runAfterLayout(this::recreateScreen);
        } else {
            if (launchState().isLandingPageUpdatePending()) {
                Logger.debug("HomeScreenActivity", "configuration changed & updating landing page");
                // All back-stack entries are popped before the layout is replaced, so no entry
                // refers to containers of the old layout.
                while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStackImmediate();
                }
                // The flag is cleared before the rebuild, so the landing-page path runs only once
                // per pending update.
                launchState().setLandingPageUpdatePending(false);
                setContentView(R.layout.activity_home);
                getUiControls(null);
                setupRootView(getWindow().getDecorView().getRootView());
                refreshLayout();
                return;
            }

            // Fragments are detached and the detach is executed immediately before setContentView
            // replaces their containers. Attaching them again afterwards rebuilds their views
            // inside the new layout.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);

            //detach fragments
            transaction.detach(menuFragment);
            if (contentFragment != null) {
                transaction.detach(contentFragment);
            }
            transaction.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            //Detach ends here

            // re-attach fragments
            setContentView(R.layout.activity_home);
            getUiControls(null);
            setupRootView(getWindow().getDecorView().getRootView());
            refreshLayout();

            FragmentTransaction transaction1 = getSupportFragmentManager().beginTransaction();
            transaction1.attach(menuFragment);
            // The menu fragment is always reattached. The content fragment is reattached only in
            // landscape or while the content pane is visible.
            if (contentFragment != null && (AppUtils.isLandscape() || isContentPaneVisible())) {
                transaction1.attach(contentFragment);
            }
            transaction1.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();

            if (AppSession.getInstance().isCallOngoing()) {
                refreshCallView();
            }

            // A web-view target in landscape hides the content frame and its toolbar after
            // reattachment.
            if (getTargetType() == DeploymentModel.TargetType.WEB_VIEW && AppUtils.isLandscape()) {
                findViewById(R.id.content_frame).setVisibility(View.GONE);
                findViewById(R.id.content_tool_bar).setVisibility(View.GONE);
            }

            if(getResources().getBoolean(R.bool.isTablet)) {
                FragmentManager fragmentManager = getContentFragmentManager();
                Fragment fragment = null;
                if(fragmentManager != null) {
                    fragment = fragmentManager.findFragmentByTag(DialpadFragment.TAG);
                }
                // On tablets, the keyboard is updated for the dial pad only when it is visible and
                // has a view.
                if(fragment != null && fragment.getView() != null && fragment.isVisible()) {
                    AppUtils.updateKeyboard(this, fragment.getView());
                }
            }
        }

    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key opens the toolbar overflow, and the event is consumed.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toolbar.showOverflowMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            View view = this.getCurrentFocus();
            // Without a focused view there is no window token, so nothing is hidden. Exceptions
            // are logged and not rethrown.
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Logger.error("HomeScreenActivity", e.getMessage(), e);
        }
    }

    private void updateVoicemailMenu() {
        if (!AppUtils.isVoicemailEnabled()) {
            removeMenuItem(R.array.menu_voicemail, false);
        }
    }

    private void updatePullCallMenu() {
        boolean isCallPullDisabled = this.getResources().getBoolean(R.bool.callpulldisabled);
        ConfigDetailsBean configBean = AppUtils.getConfigDetails();
        // Pull call is removed if the resource flag disables it, the config disables it, or it is
        // restricted. A missing config does not disable it. Otherwise the entry is inserted before
        // the second divider.
        if (isCallPullDisabled || (configBean != null && !configBean.isCallPullEnabled()) || AppUtils.isCallPullRestricted()) {
            removeMenuItem(R.array.menu_pullcall, false);
        } else {
            insertMenuItemBefore(R.array.menu_pullcall, R.array.menu_divider_2);
        }

    }

}
