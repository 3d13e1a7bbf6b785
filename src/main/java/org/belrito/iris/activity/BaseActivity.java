/*
 * Gives every screen shared plumbing on top of AppCompatActivity. A screen calls setContentLayout
 * from its onCreate; onPostCreate then marks the launch state ready, and the nested LaunchState,
 * NavigationState and FragmentHost, one each per screen, share that state and the support fragment
 * manager. Pane helpers tell apart the phone layout, where content is pushed on the back stack
 * over the landing list, and the tablet layout, where content shows in a split-view dialog
 * fragment. Presence and account state come from the server through ApiClient and RxJava, and both
 * presence paths end in presenceShown redrawing the side menu.
 */
package org.belrito.iris.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.chat.ConversationRecord;
import com.belrito.android.logging.AppLogger;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.conversation.ConversationController;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.ConferenceParticipantsFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.CallManager;
import org.belrito.iris.managers.RoomManager;
import org.belrito.iris.managers.XsiProfileManager;
import org.belrito.iris.session.AppSession;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingUtils;
import org.belrito.iris.util.Preferences;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base of the app's screens: layout, task scheduling, fragment and toolbar helpers, the presence choice, and
 * the hooks a screen overrides.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions, so the permission result comes back tagged with
     * it.
     */
    private static final int PERMISSIONS_REQUEST = 10030;
    /**
     * Tag of the split-view dialog fragment; clearSplitView, isDetailShown and
     * getCurrentFragmentManager all look it up by this tag.
     */
    private static final String SPLIT_VIEW_TAG = "SplitViewFragment";

    /**
     * Bound to the main looper, so tasks posted by runDeferred run on the UI thread even when
     * posted from another thread.
     */
    private final Handler taskHandler = new Handler(Looper.getMainLooper());
    /**
     * One of each per screen; the inner classes read and write launchState directly.
     */
    private final LaunchState launchState = new LaunchState();
    private final NavigationState navigationState = new NavigationState();
    private final FragmentHost fragmentHost = new FragmentHost();
    /**
     * Kept so closePresenceDialog can dismiss the dialog showPresenceOptions opened; null until
     * the first one.
     */
    private AlertDialog presenceDialog;

    /** Redraws the side menu, whose header shows the user's presence, once the server answers with it. */
    private final Callback<PresenceInfoResponse> presenceShown = new Callback<PresenceInfoResponse>() {
        @Override
        public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
            // The body is not read; redrawing the adapter shows whatever presence the menu header
            // reads, and Retrofit calls onResponse for error statuses too, so those also redraw.
            refreshMenuAdapter();
        }

        @Override
        public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
            // Network or conversion failures only log; the menu keeps its old presence.
            AppLogger.error("BaseActivity", "Own presence not fetched", t);
        }
    };

    /** Looks up the screen's views. */
    public abstract void getUiControls(View v);

    /** Applies the stored contact display and sort settings. */
    public abstract void applyContactSortSettings();

    /**
     * Runs AppCompatActivity's onCreate itself, so a screen calls this in place of its own
     * super.onCreate, once; view lookups work only after it returns.
     */
    protected void setContentLayout(int layoutRes, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutRes);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate comes after onStart and state restore, so isReady stays false during
        // creation.
        launchState.ready = true;
    }

    /** Runs the task on the UI thread after the current message. */
    public void runDeferred(Runnable task) {
        // Posted tasks run after the current message is handled, in posting order.
        taskHandler.post(task);
    }

    /** Runs the task once the window has been laid out. */
    public void runAfterLayout(Runnable task) {
        // View.post holds the task until the decor view is attached, then runs it on the UI
        // thread.
        getWindow().getDecorView().post(task);
    }

    /** Runs the action only while the user is logged in. */
    public void checkSession(Runnable action) {
        // When logged out the action is dropped, not deferred.
        if (AppUtils.isLoggedIn()) {
            action.run();
        }
    }

    /** True while the screen is not visible (stopped or not started yet). */
    public boolean isInBackground() {
        // STARTED and RESUMED count as visible; DESTROYED, INITIALIZED and CREATED count as
        // background.
        return !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    public boolean isFragmentInvalid(Fragment fragment) {
        // True for null, not yet added, detached or being removed; a caller checks this before
        // touching the fragment's views.
        return fragment == null || !fragment.isAdded() || fragment.isDetached() || fragment.isRemoving();
    }

    /** True while the landing pane is alone, with no screen in the content pane (over it on a phone, beside it on a tablet). */
    public boolean isSinglePaneLayout() {
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // A fragment found but not yet added counts as no content.
        return content == null || !content.isAdded();
    }

    /** True while the screen shares the display with another app (split screen). */
    public boolean isSplitView() {
        // Activity.isInMultiWindowMode exists from API level 24.
        return isInMultiWindowMode();
    }

    public boolean isContentPaneVisible() {
        View content = findViewById(R.id.content_frame);
        // Checks the frame view's own visibility flag only, not its parents' or whether it holds a
        // fragment.
        return content != null && content.getVisibility() == View.VISIBLE;
    }

    /** True while the detail pane (the split-view dialog) is shown. */
    public boolean isDetailShown() {
        Fragment detail = getSupportFragmentManager().findFragmentByTag(SPLIT_VIEW_TAG);
        // isVisible is false while the fragment is hidden or not added, so a dialog being set up
        // or dismissed reads as not shown.
        return detail != null && detail.isVisible();
    }

    /** The fragment manager of the pane in front: the split view's on a tablet while it shows, else the screen's own. */
    public FragmentManager getCurrentFragmentManager() {
        Fragment detail = getSupportFragmentManager().findFragmentByTag(SPLIT_VIEW_TAG);
        // isDetailShown being true proves the tagged fragment exists, so detail is not null here;
        // on a phone the screen's manager is used even while the dialog shows.
        return getResources().getBoolean(R.bool.isTablet) && isDetailShown() ? detail.getChildFragmentManager() : getSupportFragmentManager();
    }

    public void showToolbar() {
        // Null when the theme gives no action bar and none was set, so the call is skipped.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }

    public void applyStatusBarColor(int colorRes) {
        getWindow().setStatusBarColor(BrandingUtils.getBrandedColor(this, colorRes));
    }

    public void closeDrawer() {
        // Screens without a drawer skip this.
        DrawerLayout drawer = findViewById(R.id.DrawerLayout);
        if (drawer != null) {
            drawer.closeDrawers();
        }
    }

    /** Redraws the side menu list. */
    public void refreshMenuAdapter() {
        // Looked up by id each time; without the list or its adapter nothing happens, so any
        // screen can call this.
        RecyclerView list = findViewById(R.id.RecyclerView);
        if (list != null && list.getAdapter() != null) {
            // A full redraw, since the change is not tied to one item position.
            list.getAdapter().notifyDataSetChanged();
        }
    }

    public void showErrorDialog(String title, String message) {
        // The OK button has no listener, so tapping it only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Dismisses the dialog fragment shown under the tag, if any. */
    public void clearDialogState(String tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        // instanceof is false for null, so an unknown tag does nothing; dismissAllowingStateLoss
        // also works after onSaveInstanceState, where dismiss would throw.
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    public void clearSplitView() {
        // Dismisses the tablet's detail dialog when it is there.
        clearDialogState(SPLIT_VIEW_TAG);
    }

    /** Requests the dangerous permissions of the manifest that are not granted yet. */
    public void checkRuntimePermissions(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        String[] requested;
        try {
            // GET_PERMISSIONS fills requestedPermissions; it is null when the manifest declares
            // none.
            requested = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.error("BaseActivity", "Permission check failed", e);
            return;
        }
        List<String> missing = new ArrayList<>();
        // A null list reads as empty, so no request is made.
        for (String permission : requested != null ? requested : new String[0]) {
            try {
                // The mask keeps the base protection level and drops the flag bits, so a dangerous
                // permission with extra flags still compares equal to PROTECTION_DANGEROUS.
                int protection = pm.getPermissionInfo(permission, 0).protectionLevel & PermissionInfo.PROTECTION_MASK_BASE;
                if (protection == PermissionInfo.PROTECTION_DANGEROUS
                        && ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    // Normal and signature permissions are granted at install, so only dangerous
                    // ones need asking for.
                    missing.add(permission);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Unknown to this device: nothing to request.
            }
        }
        if (!missing.isEmpty()) {
            // One request covers all missing permissions; none is made when every dangerous one is
            // granted.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), PERMISSIONS_REQUEST);
        }
    }

    public String getGroupChatId(MessageBean messageBean) {
        // The group chat id is the message's window id.
        return messageBean.getWindowId();
    }

    public LaunchState getLaunchState() {
        return launchState;
    }

    public NavigationState getNavigationState() {
        return navigationState;
    }

    public FragmentHost getFragmentNavigator() {
        return fragmentHost;
    }

    /** Shows the content toolbar's titles: the title, and the subtitle when it has text. */
    public void updateToolbarTitles(TextView subtitle, TextView title) {
        // A null title skips the whole update, the subtitle included.
        if (title == null) {
            return;
        }
        title.setVisibility(View.VISIBLE);
        // An empty subtitle is hidden with GONE, so the title takes its space.
        subtitle.setVisibility(TextUtils.isEmpty(subtitle.getText()) ? View.GONE : View.VISIBLE);
    }

    /** Fetches the user's own presence again (the "SelfPresence" push) and redraws the side menu with it. */
    public void updateSelfPresence() {
        // The answer goes to presenceShown, which redraws the side menu on a response and logs on
        // failure.
        ApiClient.getInstance().fetchPresenceInfo(presenceShown);
    }

    /** Back in the screen: the session works with it again (the first resume attaches it). */
    public void resumeSession() {
        // Each call hands this screen to the session again, so it works with the screen now in
        // front.
        AppSession.getInstance().attach(this);
    }

    /** Loads the account state the screens start with (voicemail box, call pull); refresh fetches it from the server. */
    public void loadInitialData(boolean refresh) {
        // Without refresh nothing happens here.
        if (refresh) {
            refreshAccountState();
        }
    }

    /**
     * Fetches the account's XSI profile (voicemail box, call pull), own room and call history (its missed calls)
     * again, then redraws the badge.
     */
    public void refreshAccountState() {
        // subscribeOn puts the subscription on an io thread and observeOn moves updateBadge to the
        // main thread. Each profile emitted first starts the own room fetch, then recounts missed
        // calls from the call list; an error in any step skips the badge and is logged.
        XsiProfileManager.getInstance().fetchXsiProfile()
                .doOnNext(profile -> RoomManager.getInstance().fetchOwnRoom(ApiClient.getInstance().getUserId()))
                .doOnNext(profile -> AppSession.getInstance().countMissedCalls(CallManager.getInstance().getCalls(), false))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(profile -> updateBadge(), e -> AppLogger.error("BaseActivity", "Account state not fetched", e));
    }

    /**
     * Empty here; a screen with a badge overrides it, and refreshAccountState calls it on the main
     * thread.
     */
    public void updateBadge() {
    }

    /** Closes the content screen: the split view on a tablet, else every entry above the landing one. */
    public void updateContentPane(boolean isTablet) {
        // On a tablet the content is the split-view dialog, so dismissing it is enough and the
        // back stack stays as it is.
        if (isTablet) {
            clearSplitView();
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops until one entry, the landing one, is left: with three entries, two are popped.
        // Immediate pops finish before the count is read again, so the loop ends.
        while (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStackImmediate();
        }
    }

    public void closeContentPane() {
        // isTablet is a boolean resource, so the choice follows the device's resource qualifiers.
        updateContentPane(getResources().getBoolean(R.bool.isTablet));
    }

    /** Clears the selection of the landing list, whose detail another screen now takes. */
    public void resetDetailPane() {
        // The landing list sits in menu_frame; other fragment types there are left untouched.
        Fragment list = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        if (list instanceof MessagingFragment) {
            ((MessagingFragment) list).resetSelection(true);
        } else if (list instanceof CallsFragment) {
            ((CallsFragment) list).clearSelection();
        }
    }

    /** Gives the content toolbar its default navigation: the back arrow, which goes back. */
    public void resetNavigation() {
        Toolbar toolbar = findViewById(R.id.content_tool_bar);
        if (toolbar != null) {
            toolbar.setNavigationIcon(AppUtils.getTintedDrawable(R.drawable.action_top_nav_arrow, R.color.ContentBackground));
            // The arrow goes through onBackPressed, so it behaves like the system back.
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
        }
    }

    /** The call screen makes way for the screen about to show; the call goes on. */
    public void resetCallState() {
        AppSession.getInstance().minimizeCallScreen();
    }

    public void closePresenceDialog() {
        // Dismisses only a dialog still showing; a dismissed or never opened one is skipped.
        if (presenceDialog != null && presenceDialog.isShowing()) {
            presenceDialog.dismiss();
        }
    }

    /** Lets the user pick a presence status, which is sent to the server and then shown in the side menu. */
    public void showPresenceOptions() {
        String[] statuses = getResources().getStringArray(R.array.presence_statuses);
        // Picking an item closes the list and sends statuses[which] as it is in the
        // presence_statuses array; presenceShown then redraws the side menu.
        presenceDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.menu_title_availability)
                .setItems(statuses, (dialog, which) ->
                        ApiClient.getInstance().setPresence(statuses[which], presenceShown))
                .show();
    }

    /**
     * Empty here; a screen that can join calls overrides it.
     */
    public void showJoinCallScreen() {
    }

    /** Ending the selection mode (the toolbar's cancel) clears the landing list's selection. */
    public void setSelectionMode(boolean selectionMode) {
        // Entering selection mode changes nothing here; only leaving it clears the landing list's
        // selection.
        if (!selectionMode) {
            resetDetailPane();
        }
    }

    /** A room's call changed while its group chat (chatId, the room's groupChatId) has unread messages: the chat opens. */
    public void openGroupChat(String chatId, String groupChatId) {
        // The chat is looked up by chatId; when the controller knows no such conversation, nothing
        // opens.
        ConversationRecord record = ConversationController.getInstance().getConversation(chatId);
        if (record != null) {
            // Converting the record to a MessageBean routes it through the same openMessage every
            // screen implements.
            openMessage(ConversationController.getInstance().toMessageBean(record));
        }
    }

    /**
     * Each screen decides how a conversation opens.
     */
    public abstract void openMessage(MessageBean messageBean);

    /** The current call's parties changed: the conference participants screen, when shown, lists them anew. */
    public void showRemoteContacts(List<?> remoteContacts) {
        // Only a ConferenceParticipantsFragment in the content frame is refreshed; other screens
        // ignore the change.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (shown instanceof ConferenceParticipantsFragment) {
            ((ConferenceParticipantsFragment) shown).onRefresh();
        }
    }

    /**
     * Empty here; screens override it for work after a call ends.
     */
    public void onCallEndedTasks() {
    }

    /** The user chose the update notification: the update check runs now, whenever the last one ran. */
    public void onUpdateRequested() {
        // Dropping the stored time of the last check is what lets the check run now.
        Preferences.remove("lastUpgradeCheckTime");
        ((IrisApp) getApplication()).getAppContext().checkForUpgrade(this).subscribeOn(Schedulers.io())
                .subscribe(available -> { }, e -> AppLogger.error("BaseActivity", "Update check failed", e));
    }

    /** Whether the screen is ready for configuration changes and a landing-page update is waiting. */
    public static class LaunchState {
        /**
         * Set true in onPostCreate and never cleared in this class.
         */
        private boolean ready;
        /**
         * Set through NavigationState.setResetPending; true means a landing-page reset waits for
         * the resume.
         */
        private boolean pending;
        /**
         * Set and read from outside; the class only stores it.
         */
        private boolean landingPageUpdatePending;

        public boolean isReady() {
            return ready;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isLandingPageUpdatePending() {
            return landingPageUpdatePending;
        }

        public void setLandingPageUpdatePending(boolean landingPageUpdatePending) {
            this.landingPageUpdatePending = landingPageUpdatePending;
        }
    }

    /** Whether a reset to the landing page can run now or waits until the screen is resumed. */
    public class NavigationState {
        public boolean canResetNow() {
            // Only RESUMED counts; below that the reset is marked pending instead.
            return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
        }

        /** A reset that waits is the launch's pending step, which the screen's resume runs. */
        public void setResetPending(boolean resetPending) {
            // Writes the outer screen's launchState, so isPending on getLaunchState sees the
            // change.
            launchState.pending = resetPending;
        }
    }

    /** Shows dialog fragments and pushes content fragments onto the back stack. */
    public class FragmentHost {
        public void show(DialogFragment fragment, String tag) {
            // Shown through the screen's own fragment manager, not the split view's.
            fragment.show(getSupportFragmentManager(), tag);
        }

        public void push(Fragment fragment, String tag) {
            // replace removes the fragment now in content_frame, and addToBackStack under the tag
            // lets back restore it; commitAllowingStateLoss lets a push after onSaveInstanceState
            // go through where commit would throw.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment, tag)
                    .addToBackStack(tag)
                    .commitAllowingStateLoss();
        }
    }
}
