package org.belrito.iris.activity;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.logging.AppLogger;
import com.belrito.android.common.activity.ActivityContract;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.belrito.iris.adapters.ContactListAdapter;
import org.belrito.iris.app.AppSession;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.customviews.SquaredLinearLayoutManager;
import org.belrito.iris.datamodel.Conversation2;
import org.belrito.iris.datamodel.MenuEntry;
import org.belrito.iris.listeners.NavigationListener;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.CallSettingsFragment;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.ContactDetailFragment;
import org.belrito.iris.fragments.ContactsFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.managers.MessageCounter;
import org.belrito.iris.managers.NotificationManager2;
import org.belrito.iris.managers.UserSession;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingUtils;
import org.belrito.iris.util.Preferences;

public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener,
        View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener, ActivityContract,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ContactListAdapter.Listener, NavigationListener {

    private View rootView;

    private RelativeLayout headerLayout;

    private TextView callRoomView;

    private TextView joinRoomView;

    private TextView badgeView;

    private RelativeLayout bannerLayout;

    private ImageView avatarImage;

    private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;

    private boolean pendingDeepLink;

    private Intent missedCallIntent;

    private Timer refreshTimer;

    MenuItem menuItem;

    private Toolbar toolbar;

    private Toolbar menuToolbar;

    private RecyclerView recyclerView;

    private ContactListAdapter listAdapter;

    /**
     * The drawer layout.
     */
    private DrawerLayout drawerLayout;

    private ArrayList<MenuEntry> menuItems;

    private GoogleApiClient googleApiClient;

    private SlidingLayer slidingLayer;

    private TextView notificationText;
    private TextView notificationCountText;

    private View.OnClickListener clickListener;

    private VoipSwitchListener sessionState;

    private boolean isActive;

    private Drawable defaultNavIcon;

    private ViewGroup callProgressContainer;

    /**
     * The no-argument Handler binds to the looper of the constructing thread, so delayed tasks
     * here run on the main thread.
     */
    private Handler handler = new Handler();

    // Used to track broadcast events
    private List<BroadcastReceiver> receivers = new ArrayList<>();

    /**
     * A voicemail action opens voicemail only when voicemail is enabled and a token exists. With
     * voicemail disabled it falls through to the call handler when calling is enabled.
     */
    private void handleCallingIntent(Intent intent) {
        AppLogger.debug("HomeScreenActivity", "Handel calling module intent");

        if (intent != null ) {
            if ("action_voicemail".equalsIgnoreCase(intent.getAction()) && AppSession.getInstance().isVoicemailEnabled()) {
                if (UserSession.getInstance().getToken()!=null)
                    checkSession(this::showVoiceMail);
            } else if (AppSession.isCallingEnabled()) {
                // Missed calls are handled later while the activity is active
                if ("action_missed_calls".equalsIgnoreCase(intent.getAction()) && isActive) {
                    this.missedCallIntent = intent;
                    return;
                }
                AppSession.getInstance().getCallHandler(this).handleIntent(intent);
            }
        }
        // Reached for a null intent and after the voicemail branch, so handleOtherIntent must cope
        // with both.
        handleOtherIntent(intent);
    }

    /**
     * Synchronized with the null check so only one client is built; later calls reuse it. Building
     * does not connect it.
     */
    protected synchronized void buildGoogleApiClient() {
        if (googleApiClient == null) {
            AppLogger.info("HomeScreenActivity", "Building Google API Client for GCM");
            googleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API).build();
        }
    }

    /**
     * Rebuilds the side menu entries and creates the menu adapter if needed.
     */
    public void updateSliderMenu() {
        AppLogger.debug("HomeScreenActivity", "update slider menu");
        // The existing list is cleared and refilled rather than replaced, so an adapter built on
        // this.menuItems keeps seeing the same instance.
        ArrayList<MenuEntry> menuItems = this.menuItems;
        if (menuItems == null) {
            this.menuItems = new ArrayList<>();
        } else {
            menuItems.clear();
        }
        // Entries are appended in this order: base entries, then top, bottom and web link entries,
        // which sets their order in the list.
        this.menuItems.addAll(createMenuEntries(this, com.redcentric.connect_mobile.R.array.leftslidemenu));
        addTopMenuItems();
        addBottomMenuItems();
        createWebLinkMenu();
        // Listeners are attached only when the adapter is first created, so a later change to
        // isLongPressDisabled does not reach an existing adapter.
        if (listAdapter == null) {
            listAdapter = new ContactListAdapter(this, this.menuItems, this);
            listAdapter.setClickListener((View.OnClickListener) this);
            if (!AppUtils.isLongPressDisabled()) {
                listAdapter.setLongClickListener((View.OnLongClickListener) this);
            }
            sessionState = new VoipSwitchListener();
            listAdapter.setVoipSwitchListener(sessionState);
        } else {
            HomeScreenActivity activity = this;
            // Posted to the view's queue so the refresh runs on the UI thread after the current
            // work.
            rootView.post(() -> activity.updateMenuAdapter());
        }
    }

    private void updateMenuAdapter() {
        refreshMenuAdapter();
    }

    /**
     * Updates the dial pad menu entry and closes an empty dial pad.
     */
    public void refreshDialpadMenu() {
        if (isDialpadEnabled() && listAdapter != null) {
            if (getTargetType() != DeploymentModel.TargetType.DIAL_PAD) {
                MenuEntry menuEntry = getMenuEntry(this, com.redcentric.connect_mobile.R.array.menu_dialpad);
                ArrayList<MenuEntry> menuItems = this.menuItems;
                if (menuItems != null && menuItems.contains(menuEntry)) {
                    menuEntry.setEnabled(!AppSession.getInstance().isCallInProgress());
                    ArrayList<MenuEntry> entries = this.menuItems;
                    // The list holds the entry equal to menuEntry, which need not be the same
                    // object, so the stored element is replaced to carry the new enabled flag into
                    // the adapter.
                    entries.set(entries.indexOf(menuEntry), menuEntry);
                    refreshMenuAdapter();
                }
            }
            if (getTargetType() == DeploymentModel.TargetType.RECENT_CALLS) {
                CallsFragment callsFragment = (CallsFragment) getSupportFragmentManager()
                        .findFragmentByTag(CallsFragment.TAG);
                if (callsFragment != null) {
                    callsFragment.refresh();
                }
            }
            Fragment fragment = null;
            if (getResources().getBoolean(com.redcentric.connect_mobile.R.bool.isTablet)) {
                FragmentManager fragmentManager = getSplitViewManager();
                if (fragmentManager != null) {
                    fragment = fragmentManager.findFragmentByTag(DialPadFragment.TAG);
                }
            } else {
                fragment = getSupportFragmentManager()
                        .findFragmentById(com.redcentric.connect_mobile.R.id.content_frame);
            }
            if (fragment != null && fragment instanceof DialPadFragment
                    && ((DialPadFragment) fragment).getInputLength() == 0) {
                if (getResources().getBoolean(com.redcentric.connect_mobile.R.bool.isTablet)) {
                    clearSplitView();
                } else {
                    // POP_BACK_STACK_INCLUSIVE also pops the DialPadFragment entry itself, not
                    // only the entries above it.
                    getSupportFragmentManager().popBackStack(DialPadFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        }
    }

    /**
     * Without a config the dial pad counts as enabled.
     */
    public boolean isDialpadEnabled() {
        ConfigDetailsBean configDetailsBean = getConfigDetails();
        if (configDetailsBean != null) {
            return configDetailsBean.isDialpadDisplayEnabled();
        }
        return true;
    }

    /**
     * Removes an item from the menu list.
     */
    private void removeMenuItem(int menuId, boolean animate) {
        // Matching is by equality; an absent entry leaves the list and adapter untouched.
        MenuEntry menuEntry = getMenuEntry(this, menuId);
        if (menuItems != null && menuItems.contains(menuEntry)) {
            menuItems.remove(menuEntry);
            refreshMenuAdapter();
        }
    }

    /**
     * Inserts a new item before an existing one in list. For example, if you want FAQ
     * to be inserted before about menu item, pass abouttxt as beforeId and faqtxt as
     * menuId.
     */
    private void insertMenuItemBefore(int menuId, int beforeId) {
        MenuEntry menuEntry = getMenuEntry(this, menuId);
        if (!menuItems.contains(menuEntry)) {
            if (menuId == com.redcentric.connect_mobile.R.array.menu_usevoip) {
                // The VoIP entry is always inserted hidden.
                menuEntry.setVisible(false);
            }
            MenuEntry beforeEntry = getMenuEntry(this, beforeId);
            int index = menuItems.indexOf(beforeEntry);
            if (index != -1) {
                menuItems.add(index, menuEntry);
            }
            refreshMenuAdapter();
        }
    }

    /**
     * Refreshes the call settings fragment if it is shown.
     */
    public void refreshCurrentFragment() {
        CallSettingsFragment currentFragment = (CallSettingsFragment) getSupportFragmentManager().findFragmentByTag(CallSettingsFragment.TAG);
        if (currentFragment != null) {
            currentFragment.refresh();
        }
    }

    @Override
    public void getUiControls(View v) {
        drawerLayout = (DrawerLayout) findViewById(com.redcentric.connect_mobile.R.id.DrawerLayout);
        menuToolbar = (Toolbar) findViewById(com.redcentric.connect_mobile.R.id.menu_tool_bar);
        toolbar = (Toolbar) findViewById(com.redcentric.connect_mobile.R.id.content_tool_bar);
        headerLayout = (RelativeLayout) findViewById(com.redcentric.connect_mobile.R.id.network_error_bar);
        rootView = findViewById(com.redcentric.connect_mobile.R.id.slider);
        recyclerView = (RecyclerView) findViewById(com.redcentric.connect_mobile.R.id.RecyclerView);
        callProgressContainer = (ViewGroup) findViewById(com.redcentric.connect_mobile.R.id.call_progress_bar);

        // Kept so updateHamburgerIcon can restore the plain menu icon.
        defaultNavIcon = ContextCompat.getDrawable(this, com.redcentric.connect_mobile.R.drawable.action_menu);
        AppUtils.tintDrawable(defaultNavIcon, com.redcentric.connect_mobile.R.color.PrimaryText);
        menuToolbar.setBackgroundColor(BrandingUtils.resolveColor(this, com.redcentric.connect_mobile.R.color.PrimaryBackground));
        menuToolbar.setNavigationIcon(defaultNavIcon);
        toolbar.setBackgroundColor(BrandingUtils.resolveColor(this, com.redcentric.connect_mobile.R.color.PrimaryBackground));
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        callRoomView = (TextView) findViewById(com.redcentric.connect_mobile.R.id.callRoomId);
        callRoomView.setOnClickListener(this);
        callRoomView.setTextColor(BrandingUtils.resolveColor(this, com.redcentric.connect_mobile.R.color.TertiaryBackground));

        joinRoomView = (TextView) findViewById(com.redcentric.connect_mobile.R.id.joinRoomId);
        joinRoomView.setOnClickListener(this);
        joinRoomView.setTextColor(BrandingUtils.resolveColor(this, com.redcentric.connect_mobile.R.color.TertiaryBackground));

        bannerLayout = (RelativeLayout) findViewById(com.redcentric.connect_mobile.R.id.rooms_layout_root);

        badgeView = (TextView) findViewById(com.redcentric.connect_mobile.R.id.no_item_selected);
        badgeView.setTextColor(BrandingUtils.resolveColor(this, com.redcentric.connect_mobile.R.color.DimmedText));
        badgeView.setBackgroundColor(BrandingUtils.resolveColor(this, com.redcentric.connect_mobile.R.color.ContentBackground));
    }

    /**
     * Shows the default screen when no view is given, sizes the side menu on tablets
     * and sets up the drawer.
     */
    private void adjustLayoutForView(View view) {
        // Default transaction is to home view
        if (view == null) {
            if (getTargetType() == DeploymentModel.TargetType.WEB_VIEW) {
                showPrimaryWeb(false);
            } else if (getTargetType() == DeploymentModel.TargetType.RECENT_CALLS) {
                showCallsFragment(null, null);
            } else if (getTargetType() == DeploymentModel.TargetType.DIAL_PAD) {
                showDialPad(null, null);
            } else {
                showHome();
            }
        }
        refreshLayoutState();
        if (getResources().getBoolean(com.redcentric.connect_mobile.R.bool.isTablet)) {

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            ViewGroup.LayoutParams drawerPanel = rootView.getLayoutParams();
            int width = displayMetrics.widthPixels;
            if (AppUtils.isWideLayout()) {
                // Integer division truncates, e.g. 1000 px gives 333.
                drawerPanel.width = displayMetrics.widthPixels / 3;
            } else {
                if (width < 600) {
                    // The cast truncates, e.g. 599 * 0.6 = 359.4 gives 359.
                    drawerPanel.width = (int) (displayMetrics.widthPixels * 0.6);
                } else if (width <= 800) {
                    drawerPanel.width = (int) (displayMetrics.widthPixels * 0.5);
                } else {
                    drawerPanel.width = (int) (displayMetrics.widthPixels * 0.43);
                }
            }
            rootView.setLayoutParams(drawerPanel);
        }
        setupDrawer();
    }

    /**
     * Must run after getUiControls, since it uses recyclerView, drawerLayout,
     * callProgressContainer and menuToolbar. The sliding layer views exist only once this has
     * finished.
     */
    private void setupDrawer() {

        recyclerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        // The notification listener is registered only after one second, so changes before that
        // are not delivered through it.
        handler.postDelayed(() -> registerNotificationListener(), 1000);

        recyclerView.setLayoutManager(new SquaredLinearLayoutManager(this));

        callProgressContainer.setOnClickListener(this);

        setupListItems();

        if (!AppUtils.isOfflineMode()) {
            fetchServerData();
        }

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // Any exception is logged and swallowed so the drawer stays usable; the steps
                // after the failing one are skipped for this open.
                try {
                    if (listAdapter != null) {
                        // 360000 ms is six minutes, reapplied on every drawer open.
                        AppSession.getInstance().setSessionTimeout(360000L);
                        refreshCallStatus();
                        if (NotificationManager2.getInstance().getCount() > 0) {
                            listAdapter.getHeader().setVisibility(View.VISIBLE);
                        } else {
                            listAdapter.getHeader().setVisibility(View.GONE);
                        }
                        listAdapter.getHeader().refresh(getApplicationContext());
                        // Next refresh in 10000 ms, i.e. ten seconds.
                        scheduleRefresh(10000L, false);
                        if (!AppUtils.isOfflineMode()) {
                            fetchServerData();
                        }
                        refreshBadges();
                        updateDrawerContent();
                        refreshMenuAdapter();
                    }
                } catch (Exception ex) {
                    AppLogger.error("HomeScreenActivity", ex.getMessage(), ex);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // The web page is reloaded only when the detail is shown and the target is the web
                // view.
                if (isDetailShown() && getTargetType() == DeploymentModel.TargetType.WEB_VIEW) {
                    Fragment webFragment = getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG);
                    if (webFragment != null) {
                        ((WebViewFragment) webFragment).reloadPage();
                    }
                }
                if (recyclerView.getLayoutManager() != null) {
                    // Scrolls back to the top so the next open starts at the first entry.
                    recyclerView.getLayoutManager().scrollToPosition(0);
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        showContentFragment(true, null, -1);
        // on this activity, default navigation icon should always be the menu.
        if (clickListener == null) {
            // Created once, so repeated setup sets the same listener instance.
            clickListener = (view) -> HomeScreenActivity.this.toggleDrawer(view);
        }
        menuToolbar.setNavigationOnClickListener(clickListener);
        refreshToolbarState();

        setupSlidingLayer();
    }

    private void registerNotificationListener() {
        NotificationManager2.getInstance().addListener(this);
    }

    private void toggleDrawer(final View toolbar) {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * Determines whether the menu item with the given id should be hidden.
     */
    private boolean shouldHideMenuItem(int id) {

        if (id == 1005 || id == 1006 || id == 1007 || id == 1009
                || id == 1013 || id == 1014 || id == 1015 || id == 1034) {
            return true;
        }

        if (id == 1025 && AppSession.getInstance().isVoicemailEnabled()) {
            return true;
        }

        // Only a link that is not of the direct type keeps this item hidden
        ConfigDetailsBean configDetailsBean = getConfigDetails();
        if (configDetailsBean != null) {
            LinkBean linkBean = configDetailsBean.getLinkBean();
            return id == 1018 && linkBean != null && !linkBean.getType().equals("direct");
        }
        return false;
    }

    private void fetchServerData() {
        // Fetch server data
        ApiClient.getInstance().fetchAll();
    }

    public void refreshFromServer() {
        // Fetch server data
        ApiClient.getInstance().refresh((retrofit2.Callback) null);
    }

    /**
     * Sets up the sliding notification layer at the bottom of the screen.
     */
    private void setupSlidingLayer() {
        slidingLayer = (SlidingLayer) findViewById(com.redcentric.connect_mobile.R.id.slidingLayer);
        slidingLayer.setStickTo(-5);
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) slidingLayer.getLayoutParams();
        rlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        rlp.height = getResources().getDimensionPixelSize(com.redcentric.connect_mobile.R.dimen.layer_height);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        slidingLayer.setLayoutParams(rlp);
        avatarImage = (ImageView) findViewById(com.redcentric.connect_mobile.R.id.cancel);
        Drawable avatarDrawable = avatarImage.getDrawable();
        if (avatarDrawable != null) {
            // mutate keeps the tint from spreading to other drawables loaded from the same
            // resource.
            AppUtils.tintDrawable(avatarDrawable.mutate(), com.redcentric.connect_mobile.R.color.TertiaryContentText);
        }
        avatarImage.setOnClickListener(this);
        findViewById(com.redcentric.connect_mobile.R.id.notificationPanel).setOnClickListener(this);
        notificationText = (TextView) findViewById(com.redcentric.connect_mobile.R.id.notification);
        notificationCountText = (TextView) findViewById(com.redcentric.connect_mobile.R.id.notificationCount);
        TextView moreClickText = (TextView) findViewById(com.redcentric.connect_mobile.R.id.more);
        moreClickText.setOnClickListener(this);
        moreClickText.getPaint().setUnderlineText(true);
    }

    /**
     * Updates the sliding layer notification panel and the notification
     * icon in the toolbar with the given notification.
     */
    public void updateNotification(Conversation2 conversation) {
        notificationText.setText(conversation.getTitle());
        if (NotificationManager2.getInstance().getCount() > 0) {
            notificationCountText.setVisibility(View.VISIBLE);
            notificationCountText.setText(String.format(getString(com.redcentric.connect_mobile.R.string.notification_count), NotificationManager2.getInstance().getCount()));
        } else {
            notificationCountText.setVisibility(View.GONE);
        }
        if (conversation.getType() == 1012 || conversation.getType() == 1018) {
            avatarImage.setVisibility(View.VISIBLE);
        } else {
            avatarImage.setVisibility(View.GONE);
        }
        notifyMenuAdapter(conversation);
        updateHamburgerIcon();
    }

    private int countFragments() {
        int count = 0;
        // getFragments can hold null slots; only non-null fragments are counted.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Whether the root screen of the current target is shown.
     */
    private boolean isOnRootScreen() {
        DeploymentModel.TargetType targetType = getTargetType();
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(com.redcentric.connect_mobile.R.id.content_frame);
        // Exactly one back stack entry, exactly one fragment or a shown detail counts as the root
        // screen, whatever the target type.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1 || countFragments() == 1 || isDetailShown()) {
            return true;
        }
        if (currentFragment != null) {
            if (targetType == DeploymentModel.TargetType.MESSAGING && currentFragment instanceof ContactsFragment) {
                return true;
            } else
                return targetType == DeploymentModel.TargetType.RECENT_CALLS && (currentFragment instanceof ContactDetailFragment || currentFragment instanceof CallHistoryFragment);
        }
        return false;
    }

    /**
     * Updates the hamburger menu icon with a notification number or
     * a voicemail icon or a voicemail number icon.
     */
    private void updateHamburgerIcon() {
        LayerDrawable drawable = null;
        if (isOnRootScreen()) {
            if (NotificationManager2.getInstance().getCount() > 0) {
                AppLogger.info("HomeScreenActivity", "Updating the Hamburger Icon");
                drawable = (LayerDrawable) ContextCompat
                        .getDrawable(this, com.redcentric.connect_mobile.R.drawable.drawer_with_notification);
                if (drawable != null) {
                    AppUtils.tintDrawable(drawable.getDrawable(3), com.redcentric.connect_mobile.R.color.AppNotification);
                    AppUtils.tintDrawable(drawable.getDrawable(1), com.redcentric.connect_mobile.R.color.PrimaryBackground);
                    AppUtils.tintDrawable(drawable.getDrawable(0), com.redcentric.connect_mobile.R.color.PrimaryText);
                }
            } else if (AppSession.getInstance().getVoicemailCount() > 0) {
                AppLogger.info("HomeScreenActivity", "Updating the VM Hamburger Icon");
                drawable = (LayerDrawable) ContextCompat
                        .getDrawable(this, com.redcentric.connect_mobile.R.drawable.drawer_with_vm_count);
                if (drawable != null) {
                    AppUtils.tintDrawable(drawable.getDrawable(0), com.redcentric.connect_mobile.R.color.PrimaryText);
                }
            } else if (getTargetType() == DeploymentModel.TargetType.WEB_VIEW && AppUtils.isMessagingEnabled() && MessageCounter.getInstance().getCount() > 0) {
                AppLogger.info("HomeScreenActivity", "Updating the Messages Hamburger Icon");
                drawable = (LayerDrawable) ContextCompat
                        .getDrawable(this, com.redcentric.connect_mobile.R.drawable.drawer_with_vm_count);
                if (drawable != null) {
                    AppUtils.tintDrawable(drawable.getDrawable(0), com.redcentric.connect_mobile.R.color.PrimaryText);
                }
            } else if (AppSession.getInstance().getMissedCallCount() > 0) {
                AppLogger.info("HomeScreenActivity", "Updating the VM Hamburger Icon");
                drawable = (LayerDrawable) ContextCompat
                        .getDrawable(this, com.redcentric.connect_mobile.R.drawable.drawer_with_vm_count);
                if (drawable != null) {
                    AppUtils.tintDrawable(drawable.getDrawable(0), com.redcentric.connect_mobile.R.color.PrimaryText);
                }
            } else if (defaultNavIcon == null) {
                defaultNavIcon = ContextCompat.getDrawable(this, com.redcentric.connect_mobile.R.drawable.action_menu);
                AppUtils.tintDrawable(defaultNavIcon, com.redcentric.connect_mobile.R.color.PrimaryText);
            }
            menuToolbar.setNavigationIcon(drawable == null ? defaultNavIcon : drawable);
            // Set accessibility label
            menuToolbar.setNavigationContentDescription(com.redcentric.connect_mobile.R.string.side_menu_icon);
        }
    }

    /**
     * Passes the notification to the menu header.
     */
    public void notifyMenuAdapter(Conversation2 conversation) {
        // listAdapter itself must already be non-null here.
        if (listAdapter.getHeader() != null) {
            listAdapter.getHeader().update(this, conversation);
        }
    }

    /**
     * Toggles the sliding layer on the UI thread.
     */
    public void requestSlidingToggle() {
        // Runs at once when already on the UI thread, otherwise it is posted there.
        runOnUiThread(this::toggleSlidingLayer);
    }

    private void toggleSlidingLayer() {
        if (slidingLayer.isOpened()) {
            slidingLayer.close(true);
        } else {
            slidingLayer.open(true);
        }
    }

    /**
     * Apply contact sort and sorting configuration
     */
    @Override
    public void applyContactSortSettings() {
        // Stored sort preferences apply only when contactDisplaySortSettings is true. Missing keys
        // default to first name first and sort by first name.
        if (Preferences.getBoolean("contactDisplaySortSettings", false)) {
            AppUtils.displayFirstNameFirst = Preferences.getBoolean("displayFirstNameFirst", true);
            AppUtils.sortByFirstName = Preferences.getBoolean("sortByFirstName", true);
        } else {
            AppUtils.resetContactSortSettings();
        }
    }

    /**
     * Consumes the hardware menu key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the menu key so no options menu opens; other keys go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
