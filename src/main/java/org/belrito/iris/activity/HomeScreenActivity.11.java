package org.belrito.iris.activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.activity.ActivityListener;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.navigation.LoginNavigator;
import com.belrito.android.logging.AppLogger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.model.XsiContact;
import com.google.android.gms.common.api.GoogleApiClient;
import com.redcentric.connect_mobile.R;

import io.reactivex.BackpressureStrategy;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.n;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.Vector;

import org.belrito.iris.adapters.ContactListAdapter;
import org.belrito.iris.app.AppContext;
import org.belrito.iris.datamodel.MenuEntry;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.ChatFragment;
import org.belrito.iris.fragments.ConferenceParticipantsFragment;
import org.belrito.iris.fragments.ContactsFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.fragments.ParticipantsFragment;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.http.ConfigService;
import org.belrito.iris.listeners.NavigationListener;
import org.belrito.iris.managers.CallSessionProvider;
import org.belrito.iris.managers.ConfigManager;
import org.belrito.iris.managers.ConnectionStateMonitor;
import org.belrito.iris.managers.ContactsSyncManager;
import org.belrito.iris.managers.MucInviteManager;
import org.belrito.iris.managers.NetworkMonitor;
import org.belrito.iris.managers.NotificationManager2;
import org.belrito.iris.managers.RoomManager;
import org.belrito.iris.session.AppSession;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Preferences;
import org.belrito.iris.util.ThemeUtils;
import org.reactivestreams.Publisher;

public class HomeScreenActivity extends BaseActivity implements
        MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener,
        ActivityListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ContactListAdapter.Listener, NavigationListener {

    private RelativeLayout headerLayout;
    private RelativeLayout bannerLayout;
    private AppContext app;
    private boolean pendingDeepLink;
    private Intent pendingIntent;
    private Timer refreshTimer;

    MenuItem searchMenuItem;
    private Toolbar toolbar;

    private RecyclerView recyclerView;
    private ContactListAdapter listAdapter;
    private DrawerLayout drawerLayout;
    private ArrayList<MenuEntry> menuItems;
    private VoipSwitchListener sessionState;
    private ContactsObserver contactsObserver;
    /**
     * Holds both local and global receivers. Each receiver must be removed through the same kind
     * of call that added it.
     */
    private List<BroadcastReceiver> registeredReceivers = new ArrayList<>();
    private int backStackDepth = 0;

    /**
     * The overflow button is located by its content description, so it can be found only after the
     * toolbar has been laid out. That is why the work waits for a global layout callback.
     */
    public void setupOverflowButtonColor() {
        final ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                try {
                    ArrayList<View> outViews = new ArrayList<>();
                    decorView.findViewsWithText(outViews, getResources().getString(R.string.more),
                            View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                    if (outViews.isEmpty() || outViews.get(0) == null)
                        return;
                    if (outViews.get(0) instanceof AppCompatImageView) {
                        AppCompatImageView overflow = (AppCompatImageView) outViews.get(0);
                        overflow.setPadding((int) getResources().getDimension(R.dimen.overflow_menu_left_margin), 0, (int) getResources().getDimension(R.dimen.overflow_menu_right_margin), 0);
                        overflow.setColorFilter(ThemeUtils.getColor(HomeScreenActivity.this, R.color.ContentBackground), PorterDuff.Mode.SRC_ATOP);
                    } else if (outViews.get(0) instanceof AppCompatImageButton) {
                        AppCompatImageButton overflow = (AppCompatImageButton) outViews.get(0);
                        overflow.setPadding((int) getResources().getDimension(R.dimen.overflow_menu_left_margin), 0, (int) getResources().getDimension(R.dimen.overflow_menu_right_margin), 0);
                        overflow.setColorFilter(ThemeUtils.getColor(HomeScreenActivity.this, R.color.ContentBackground), PorterDuff.Mode.SRC_ATOP);
                    }
                    // The listener is removed only after the first matching view has been handled.
                    // If nothing matches, or an exception is thrown, it stays registered and tries
                    // again on every later layout pass.
                    decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } catch (Exception e) {
                    AppLogger.error("HomeScreenActivity", "Error while setting OverflowButtonColor", e);
                }
            }
        });
    }

    public void autoJoinRecentRoom() {
        if (getTargetType() == DeploymentModel.TargetType.MESSAGING || !AppUtils.shouldLaunchRecentRoom())
            return;
        MessageBean message = MucInviteManager.getInstance().getRecentRoom();
        // The stored recent room is cleared once a title can be built from it.
        if (getRoomTitle(message) != null) {
            MucInviteManager.getInstance().setRecentRoom(null);
        }
        FragmentManager fragmentManager = null;
        if (getResources().getBoolean(R.bool.isTablet)) {
            fragmentManager = findTabletFragmentManager();
        } else {
            fragmentManager = getSupportFragmentManager();
        }
        // If a messaging or contacts screen is already present, home is not shown again over it. A
        // null tablet manager skips this check.
        if (fragmentManager != null && (fragmentManager.findFragmentByTag(MessagingFragment.TAG) != null || fragmentManager.findFragmentByTag(ContactsFragment.TAG) != null
                )) {
            return;
        }
        AppLogger.debug("HomeScreenActivity", "launch recent joined room");
        showHome();
    }

    public void checkForUpgrade() {
        if (!AppUtils.isAutoUpgradeCheckEnabled())
            return;
        long lastCheck = Preferences.getLastUpgradeCheckTime();
        // A stored time of zero means no earlier check is recorded, and nothing is checked.
        if (lastCheck == 0)
            return;
        // The full configuration is fetched again at most once a day
        if (System.currentTimeMillis() - lastCheck > DateUtils.DAY_IN_MILLIS) {
            ConfigService.getInstance().fetchConfigDetails()
                    .toFlowable(BackpressureStrategy.LATEST)
                    .a(config -> applyUpgradeConfig(config))
                    .b(io.reactivex.h.a_2.b())
                    .a(AndroidSchedulers.mainThread())
                    .a((Consumer<Boolean>) aBoolean -> onUpgradeCheckSuccess(aBoolean),
                            throwable -> onUpgradeCheckError(throwable)
                    );
        } else
            app.checkForUpgrade(this).b(io.reactivex.h.a_2.a()).a(AndroidSchedulers.mainThread()).f();
    }

    /**
     * The configuration is applied before checkForUpgrade is built, so the check sees the new
     * values.
     */
    private Publisher applyUpgradeConfig(ConfigDetailsBean config) throws Exception {
        ConfigManager.getInstance();
        ConfigManager.applyConfig(config);
        return app.checkForUpgrade(this);
    }

    private static void onUpgradeCheckSuccess(Boolean aBoolean) throws Exception {
        AppLogger.debug("HomeScreenActivity", "Automatic upgrade check is completed");
    }

    private static void onUpgradeCheckError(Throwable throwable) throws Exception {
        AppLogger.debug("HomeScreenActivity", "Automatic upgrade check failed");
    }

    private String getRoomTitle(MessageBean message) {
        // For an own message the other party is the recipient; otherwise it is the sender. An id
        // equal to the user's own id, ignoring case, gives the "my room" title.
        String to = message.isSender() ? message.getTo() : message.getFrom();
        if (!TextUtils.isEmpty(to) && to.equalsIgnoreCase(ApiClient.getInstance().getUserId()))
            return getResources().getString(R.string.my_room);
        Contact2 contact = null;
        if (!TextUtils.isEmpty(to))
            contact = CallSessionProvider.getInstance().findContact(to);
        String roomName = contact != null ? AppUtils.getDisplayName(contact) : null;
        // Without a contact display name, the raw id is used in the title.
        roomName = !TextUtils.isEmpty(roomName) ? roomName : to;
        return String.format(getString(R.string.others_room), roomName);
    }

    private String getWindowKey(MessageBean message) {
        String to = AppUtils.isOutgoing(message) ? message.getTo() : message.getFrom();
        // A window id known to RoomManager takes precedence over the one stored in the message.
        String windowKey = RoomManager.getInstance().findWindowId(null, to);
        return windowKey == null ? message.getWindowId() : windowKey;
    }

    private void showParticipants(final String roomid, final String roomTitle) {
        AppLogger.debug("HomeScreenActivity", "Launching Participants Fragment");
        ParticipantsFragment participantsFrag = new ParticipantsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("roomId", roomid);
        bundle.putString("toolbartitle", roomTitle);
        bundle.putBoolean("ShowSticky", true);
        participantsFrag.setArguments(bundle);
        // Dismissing the participants dialog also dismisses the shared progress indicator.
        participantsFrag.setOnDismissListener(dialog -> onParticipantsDismissed((DialogInterface) dialog));
        getDialogManager().show(participantsFrag, ParticipantsFragment.TAG);
    }

    private static void onParticipantsDismissed(DialogInterface dialog) {
        AppUtils.dismissProgress();
    }

    public void openConferenceParticipants(Vector<XsiContact> filteredContacts) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("participantlist", filteredContacts);
        // Tablets show the list through showTabletFragment with fragment id 2012. Phones prepare
        // session data first, then replace the content frame.
        if (getResources().getBoolean(R.bool.isTablet)) {
            bundle.putInt("fragmentId", 2012);
            showTabletFragment(bundle);
        } else {
            AppSession.getInstance().prepareConferenceParticipants();
            showConferenceParticipantsFragment(bundle,null);
        }
    }

    public void showConferenceParticipantsFragment(Bundle bundle, FragmentManager activeFragmentManager) {
        AppLogger.info("HomeScreenActivity", "Launching Conference Participant Fragment");
        ConferenceParticipantsFragment conferenceParticipantsFragment = new ConferenceParticipantsFragment();
        conferenceParticipantsFragment.setArguments(bundle);
        FragmentTransaction transaction;
        // A null manager means the activity's own fragment manager.
        if(activeFragmentManager==null){
            transaction = getSupportFragmentManager().beginTransaction();
        } else{
            transaction = activeFragmentManager.beginTransaction();
        }
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
                R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, conferenceParticipantsFragment, ConferenceParticipantsFragment.TAG);
        transaction.addToBackStack(ConferenceParticipantsFragment.TAG);
        // The commit may run after state is saved without throwing. Such a transaction can be lost
        // when state is restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Where the calls fragment lives depends on the layout. For RECENT_CALLS it is in menu_frame,
     * on tablets it is found by tag in the active manager, and otherwise it is in content_frame.
     */
    public void refreshCallsFragment() {
        Fragment fragment;
        if (getTargetType() == DeploymentModel.TargetType.RECENT_CALLS) {
            fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        } else if (getResources().getBoolean(R.bool.isTablet)) {
            FragmentManager manager = getActiveFragmentManager();
            if (manager != null)
                fragment = manager.findFragmentByTag(CallsFragment.TAG);
            else
                fragment = null;
        } else
            fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // instanceof also covers a missing fragment or a different one in that frame.
        if (fragment instanceof CallsFragment) {
            ((CallsFragment) fragment).onRefresh();
        }
    }

    /**
     * Returns true when no common dialog is currently showing, so another one may be opened.
     */
    public boolean canShowDialog() {
        // A fragment tagged CommonDialogFragment must be a ChatFragment, or this cast throws.
        ChatFragment existingDialog = (ChatFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        if (existingDialog == null || existingDialog.getDialog() == null || !existingDialog.getDialog().isShowing()) {
            return true;
        }
        return false;
    }

    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        AppLogger.debug("HomeScreenActivity", "Added " + receiver.getClass().getName());
        // Unregistering first makes a repeated registration of the same receiver replace the old
        // one instead of adding a second.
        unregisterLocalReceiver(receiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        registeredReceivers.add(receiver);
    }

    private void unregisterLocalReceiver(BroadcastReceiver receiver) {
        if (registeredReceivers.contains(receiver)) {
            try {
                AppLogger.debug("HomeScreenActivity", "Removed " + receiver.getClass().getName());
                LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            } catch (Exception e) {
                AppLogger.error("HomeScreenActivity", "Error while unregister local receiver", e);
            }
            // The receiver leaves the list even if unregistering threw.
            registeredReceivers.remove(receiver);
        }
    }

    private void registerGlobalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        AppLogger.debug("HomeScreenActivity", "Added " + receiver.getClass().getName());
        unregisterGlobalReceiver(receiver);
        registerReceiver(receiver, filter);
        registeredReceivers.add(receiver);
    }

    private void unregisterGlobalReceiver(BroadcastReceiver receiver) {
        if (registeredReceivers.contains(receiver)) {
            try {
                AppLogger.debug("HomeScreenActivity", "Removed " + receiver.getClass().getName());
                unregisterReceiver(receiver);
            } catch (Exception e) {
                AppLogger.error("HomeScreenActivity", "Error while unregister receiver", e);
            }
            registeredReceivers.remove(receiver);
        }
    }

    @Override
    public void onDrawerItemClicked(MenuEntry menu) {
        // The index is an adapter position, and position 0 is never acted on. An entry not in the
        // list gives -1 and nothing happens.
        int index = menuItems.indexOf(menu);
        View itemView = recyclerView.getChildAt(index);
        if (index == 0)
            return;
        if (index != -1) {
            if (!menuItems.get(index).isEnabled()) {
                return;
            }
            if (menuItems.get(index).getId() == getResources().getInteger(
                    R.integer.menu_use_voip)) {
                // The VoIP entry is toggled to the opposite of its current checked state, without
                // closing the drawer. If there is neither a listener nor a switch view, it is
                // handled like any other entry below.
                if (sessionState != null) {
                    sessionState.setOutgoingCallOption(menuItems.get(index), !menuItems.get(index).isChecked());
                    return;
                } else {
                    final View slideSwitch = itemView.findViewById(R.id.slideswitch);
                    if(slideSwitch!=null) {
                        slideSwitch.getHitRect(new Rect());
                        return;
                    }
                }
            }
            // Dividers are ignored and leave the drawer open.
            if (menuItems.get(index).getId() == getResources().getInteger(
                    R.integer.menu_divider_apps_id)) {
                return;

            }
            drawerLayout.closeDrawers();
            if (index < 0)
                return;
            int fragmentId = menuItems.get(index).getId();
            // On tablets, entries that shouldHideMenuItem reports open through showTabletFragment
            // with their id and position. Everything else goes to launchMenuOption.
            if (getResources().getBoolean(R.bool.isTablet) && shouldHideMenuItem(fragmentId)) {
                Bundle bundle = new Bundle();
                bundle.putInt("fragmentId", fragmentId);
                bundle.putInt("position", index);
                showTabletFragment(bundle);
            } else {
                launchMenuOption(index, fragmentId, null, null);
            }
        }
    }

       public void setBackStackDepth(int depth) {
                this.backStackDepth = depth;
            }

    public int getBackStackDepth() {
        return backStackDepth;
    }

    public void refreshRecentCalls() {
        if (getTargetType() == DeploymentModel.TargetType.RECENT_CALLS) {
            CallsFragment recentCallsFragment = (CallsFragment) getSupportFragmentManager().findFragmentByTag(CallsFragment.TAG);
            if (recentCallsFragment != null)
                recentCallsFragment.reloadCalls();
        }
    }

    /**
     * Clearing the recycled pool forces every row to be rebuilt instead of reusing views bound to
     * old presence. Nothing happens before the adapter exists.
     */
    private void refreshPresence() {
        if(listAdapter != null) {
            AppLogger.info("HomeScreenActivity","Updating the presence");
            recyclerView.getRecycledViewPool().clear();
            listAdapter.notifyDataSetChanged();
        }
    }

    private static void ignoreResult(Object object) throws Exception {
    }

    @Override
    public void onActionCompleted() {

    }

    /**
     * Every context item is reported as handled without any action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return true;
    }


    public class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent argIntent) {
            boolean connected = false;
            AppLogger.debug("HomeScreenActivity", "Received message during network state change");

            NetworkMonitor.getInstance();
            NetworkInfo netInfo = NetworkMonitor.getActiveNetworkInfo(context);

            if (netInfo != null && netInfo.isConnected()) {
                connected = true;
                int loginStatus = Preferences.getInt("LOGIN_STATUS", -1);
                if (loginStatus == 101) {
                        // No observeOn is applied, so the success and failure callbacks are not
                        // moved to the main thread. They run wherever the credentials chain emits.
                        app.getXsiCredentials().flatMap(credentials -> fastLogin(credentials)).subscribeOn(app.getLoginScheduler()).subscribe(
                                aBoolean -> onFastLoginAttempted(aBoolean),
                                throwable -> onFastLoginFailed(throwable));
                }
                // The header is visible only while no connected network is reported. Connection
                // state and presence are refreshed in both cases.
                headerLayout.setVisibility(View.GONE);
                NotificationManager2.getInstance().onNetworkAvailable();
            } else {
                headerLayout.setVisibility(View.VISIBLE);
            }
            updateConnectionState(getSupportFragmentManager(), connected);
            refreshPresence();
        }

        /**
         * doFastLogin2 runs synchronously inside flatMap. Afterwards the chain always emits true.
         * An exception it throws becomes the chain's error instead.
         */
        private io.reactivex.s fastLogin(XsiCredentials credentials) throws Exception {
            doFastLogin2(credentials);
            return n.just(true);
        }

        private void onFastLoginAttempted(Boolean aBoolean) throws Exception {
            AppLogger.debug("HomeScreenActivity", "Trying to do fastlogin.");
        }

        /**
         * Any error in the fast-login chain ends here, including one thrown by doFastLogin2, not
         * only empty credentials. Stored data is cleared, login is launched and this activity
         * finishes.
         */
        private void onFastLoginFailed(Throwable throwable) throws Exception {
            AppLogger.info("HomeScreenActivity", "Either username or password is empty,so launching the LoginActivity");
            cleanUpData();
            LoginNavigator.getInstance().launchLogin(HomeScreenActivity.this);
            finish();
        }
    }

    public class VoipSwitchListener implements
            CompoundButton.OnCheckedChangeListener {

        public void enableVoip(View itemView) {
            // The switch view must carry its menu position as an Integer tag under
            // preference_slideswitch, or this cast fails.
            int position = (int) itemView.getTag(R.id.preference_slideswitch);
            setOutgoingCallOption(menuItems.get(position), true);
        }

        public void disableVoip(View itemView) {
            int position = (int) itemView.getTag(R.id.preference_slideswitch);
            setOutgoingCallOption(menuItems.get(position), false);
        }

        private void setOutgoingCallOption(MenuEntry menuEntry, boolean enable) {
            // The progress indicator is dismissed in onOptionApplied, after the work has run on
            // the call-settings scheduler and returned to the main thread.
            AppUtils.showProgress(HomeScreenActivity.this, "");
            io.reactivex.w.a((io.reactivex.z<Object>) emitter ->  applyOutgoingCallOption(enable, menuEntry, emitter)
            ).b(app.getCallSettingsScheduler()).a(AndroidSchedulers.mainThread()).a((Consumer<Object>) result -> onOptionApplied(result));
        }

        /**
         * Enabling saves the current option before switching to option 3. Disabling restores the
         * saved option, or the monitor's default if none was ever saved. The settings refresh
         * happens before task 207 is submitted, so the task sees the new option.
         */
        private void applyOutgoingCallOption(boolean enable, MenuEntry menuEntry, io.reactivex.x emitter) throws Exception {
            int option;
            if (enable) {
                // Remember the previous option so it can be restored when VoIP is switched off
                Preferences.putInt("lastOutgoingCallOption", CallSettings.getInstance().getOutgoingCallOption());
                option = 3;
            } else {
                option = Preferences.getInt("lastOutgoingCallOption", ConnectionStateMonitor.getInstance().getDefaultOutgoingCallOption());
            }
            AppUtils.setOutgoingCallOption(option);
            AppSession.getInstance().refreshCallSettings();

            ConnectionStateMonitor.Task request = ConnectionStateMonitor.getInstance().createTask(207);
            ConnectionStateMonitor.getInstance().submit(request);
            if(!enable){
                ConnectionStateMonitor.getInstance().clearCallOption(3);
            }

            // The checked state follows the real result, not the requested one. Enabling while
            // VoIP is not registered leaves the entry unchecked.
            final boolean isVoipOn = AppSession.getInstance().isVoipRegistered() && CallSettings.getInstance().getOutgoingCallOption() == 3;
            AppLogger.debug("HomeScreenActivity", "Outgoing Call Option :" + isVoipOn);
            menuEntry.setChecked(isVoipOn);
            emitter.a(true);
        }

        private void onOptionApplied(Object result) throws Exception {
            // The row is looked up by the VoIP id, not by the tag position, before it is redrawn.
            int position = listAdapter.getPositionForId(getResources().getInteger(R.integer.menu_use_voip));
            listAdapter.notifyItemChanged(position);
            AppUtils.dismissProgress();
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            if (isChecked) {
                enableVoip((View) buttonView);
            } else {
                disableVoip((View) buttonView);
            }
        }

    }

    // Reacts to completed call settings, device contact changes and vCard / room list updates
    class ContactsObserver extends ContentObserver {

        ContactsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                super.onChange(selfChange, uri);
                if (uri.toString().equalsIgnoreCase("observer:callsettingsCompleted")) {
                    pendingDeepLink = true;
                    AppUtils.dismissProgress();
                    // A pending intent takes precedence over the intent the activity was started
                    // with.
                    handleDeepLink(pendingIntent != null ? pendingIntent : getIntent());
                    // Unregistering here means the call-settings branch runs at most once per
                    // registration of this observer.
                    ConnectionStateMonitor.getInstance().unregisterObserver(contactsObserver);

                    // The probe entry carries only the VoIP id. It finds the real menu entry only
                    // if MenuEntry equality compares ids.
                    int index = menuItems.indexOf(new MenuEntry(
                            getResources().getInteger(R.integer.menu_use_voip), 0, 0));
                    if (index != -1) {
                        final boolean isVoipOn = AppSession.getInstance().isVoipRegistered()
                                && CallSettings.getInstance().getOutgoingCallOption() == 3;
                        if (menuItems.get(index).isChecked() != isVoipOn) {
                            menuItems.get(index).setChecked(isVoipOn);
                            refreshPresence();
                        }
                    }
                } else if (uri.toString().equalsIgnoreCase("content://com.android.contacts")) {
                    ContactsSyncManager.getInstance().reload();
                } else if (uri.toString().equals(getString(R.string.vcardupdate)) || uri.toString().equalsIgnoreCase(getString(R.string.mucroomlistupdate))) {
                    if(listAdapter != null) {
                        refreshContacts();
                        refreshPresence();
                    }
                }

            } catch (Exception ignore) {
                AppLogger.error("HomeScreenActivity", ignore.getMessage(), ignore);
            } finally {
                // Runs after every change, whatever the URI. A deep link held in pendingIntent is
                // therefore used at most once.
                pendingIntent = null;
            }
        }
    }

}
