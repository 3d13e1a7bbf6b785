package org.belrito.iris.activity;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Point;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.belrito.android.common.activity.ActivityListener;
import com.belrito.android.common.model.Conversation;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.xsilibrary.contact.XsiContact;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.redcentric.connect_mobile.R;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.adapters.ContactListAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.AppContext;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.calling.AppSession;
import org.belrito.iris.calling.ui.CallDialogFragment;
import org.belrito.iris.conversation.ConversationController;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.ContactPhone;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.BaseFragment;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.ContactPickerFragment;
import org.belrito.iris.fragments.ContactsFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.MessagesFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.fragments.NoteEditFragment;
import org.belrito.iris.fragments.ProfileEditFragment;
import org.belrito.iris.fragments.StatusEditFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.listener.ActivityCallback;
import org.belrito.iris.listener.NavigationListener;
import org.belrito.iris.manager.CallManager;
import org.belrito.iris.manager.CallSessionProvider;
import org.belrito.iris.manager.DataRestrictionHelper;
import org.belrito.iris.manager.MucInviteManager;
import org.belrito.iris.manager.NetworkMonitor;
import org.belrito.iris.manager.PresenceFormatter;
import org.belrito.iris.manager.UserSession;
import org.belrito.iris.push.IMHeadService;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Logger;
import org.belrito.iris.util.Preferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeScreenActivity extends MessageUtilsBaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener,
        View.OnLongClickListener, SearchView.OnQueryTextListener, ActivityListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        ContactListAdapter.Listener, NavigationListener {
    private Toolbar toolbar;
    private AppContext app;
    private DrawerLayout drawerLayout;
    private Status connectionStatus;
    private ActivityCallback connectionEvent;
    private boolean isActive;
    private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;
    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest = null;
    private ViewGroup callProgressContainer;

    private Handler handler = new Handler();
    private List<BroadcastReceiver> receivers = new ArrayList<>();
    private Timer refreshTimer;
    MenuItem searchMenuItem;

    /**
     * Handler for the incoming deep link.
     *
     * @param earlyDeepLinkIntent Intent carrying the deep link extras.
     */
    private void handleDeepLink(Intent earlyDeepLinkIntent) {

        String linkType = earlyDeepLinkIntent.getStringExtra("launch-type");
        List<String> recipients = earlyDeepLinkIntent.getStringArrayListExtra("recipients");
        String launchAction = earlyDeepLinkIntent.getStringExtra("launch-action");

        // An empty launch-type means this is a launch action rather than a call. The whole
        // recipients list is then passed on, even when it is null or empty.
        if (!TextUtils.isEmpty(linkType)) {
            if (recipients != null && recipients.size() > 0) {
                // Only the first recipient is used for calls.
                String recipientId = recipients.get(0);
                if ("number".equalsIgnoreCase(linkType)) {
                    AppLogger.debug("DeepLink", "Calling Number thru deep link : number=" + recipientId);
                    // Spaces are removed before the number is formatted.
                    String formattedNumber = AppUtils.formatNumber(recipientId.replace(" ", ""));
                    placeCall(formattedNumber);
                } else {
                    AppLogger.debug("DeepLink", "Calling Room thru deep link : type=" + linkType + ", recipient=" + recipientId);

                    IrisApp app = (IrisApp) getApplicationContext();
                    Contact contact = app.getDataManager().findContact(recipientId);

                    String bridge = null;
                    if (contact != null) {
                        // A "contact" link calls the contact's number directly. Other types need
                        // the bridge from a phone entry of type 3.
                        if ("contact".equalsIgnoreCase(linkType)) {
                            String number = AppUtils.getCallNumber(contact);
                            AppLogger.debug("DeepLink", "Calling Number thru deep link : number=" + recipientId);
                            placeCall(number);
                            return;
                        }
                        // Find whether the given contact is bridge or not.
                        List<ContactPhone> phones = contact.getPhones();
                        if (phones != null) {
                            for (ContactPhone phone : phones) {
                                if (phone.getType() == 3) {
                                    bridge = UserSession.getBridge(phone.getAddress());
                                    AppLogger.debug("DeepLink", "Deep link invocation. Found bridge details in DB for " + recipientId + "\tBridge: " + bridge + ", roomId: " + phone.getRoomId());
                                    break;
                                }
                            }
                        }
                    }

                    // No bridge means the contact is not stored locally or has no type 3 phone.
                    // The details are then fetched off the UI thread while a progress dialog
                    // shows. A "contact" link for an unknown contact also ends up here.
                    if (bridge == null) {
                        AppUtils.showProgressDialog(this, "");
                        new Thread(() -> requestContactForDeepLink(recipientId, linkType)).start();
                    } else {
                        Analytics.getInstance().setCallSource(null);
                        // A non-null bridge implies the contact was found, so contact is not null
                        // here.
                        CallManager.getInstance().callContact(this, contact, 1);
                    }
                }
            }
        } else {
            AppSession.getInstance().handleLaunchAction(launchAction, recipients);
        }
    }

    /**
     * Issue an Xsi request for the complete contact details.
     *
     * @param recipientId Id for which contact details should be requested.
     * @param linkType    Type of the deeplink (contact or room).
     */
    private void requestContactForDeepLink(String recipientId, String linkType) {
        AppLogger.debug("DeepLink", "Deep link Requesting contact details for " + recipientId);

        // This blocking fetch runs on the worker thread. Calls are started back on the UI thread.
        XsiContact xsiContact = UserSession.getInstance().fetchContact(recipientId);

        if (xsiContact != null) {
            if ("contact".equalsIgnoreCase(linkType)) {
                String number = AppUtils.getCallNumber(CallSessionProvider.getInstance().toContact(xsiContact));
                runOnUiThread(() -> startCallToNumber(number));
            } else {
                Analytics.getInstance().setCallSource(null);
                runOnUiThread(() -> startRoomCall(xsiContact));
            }
        } else {
            // A failed lookup is only logged and no call is placed.
            AppLogger.debug("DeepLink", "Deep link invocation failed for type " + linkType + " for " + recipientId);
        }
    }

    private void startCallToNumber(String number) {
        CallManager.getInstance().callNumber(this, number, 1);
    }

    private void startRoomCall(XsiContact xsiContact) {
        CallManager.getInstance().callXsiContact(this, xsiContact, 1);
    }

    /**
     * Starts a background thread to load messages.
     *
     * @param recipientId Id of the message recipient
     */
    private void loadMessageAsync(String recipientId) {
        new Thread(() -> loadMessage(recipientId)).start();
    }

    private void loadMessage(String recipientId) {
        // Look up the message details in the database.
        MessageBean messageBean = ((IrisApp) getApplication()).getDataManager().findMessage(recipientId);
        // If no message is stored for the id, nothing opens.
        if (messageBean == null) {
            return;
        }
        runOnUiThread(() -> openMessage(messageBean));
    }

    private void openMessage(MessageBean messageBean) {
        openConversation(messageBean);
    }

    /**
     * Tries to look up an existing conversation and open it, or opens a new chat window with the given recipients.
     *
     * @param recipientId Recipient ID to look up.
     * @param type        Type of the deeplink
     */
    private void loadRecipientsAsync(final String recipientId, final List<String> recipientsList, final String type) {
        new Thread(() -> resolveRecipients(recipientId, type, recipientsList)).start();
    }

    private void resolveRecipients(String recipientId, String type, List<String> recipientsList) {
        IrisApp app = (IrisApp) getApplication();
        // Check if group messaging is enabled to check conversations.
        if (AppUtils.isGroupMessagingEnabled()) {
            Conversation mConversation = ConversationController.getInstance().findConversation(recipientId);
            if (mConversation != null) {
                MessageBean messageBean = ConversationController.getInstance().toMessageBean(mConversation);
                runOnUiThread(() -> openMessageThread(messageBean));
                return;
            }
        }

        // Look up the message details in the database.
        ArrayList<MessageBean> messages = app.getDataManager().findMessages(recipientId, 1, type);
        if (messages == null || messages.size() == 0) {
            // With no stored messages and no recipients, nothing opens.
            if (recipientsList != null && recipientsList.size() != 0) {
                List<XsiContact> recipients = new ArrayList<>();
                for (String recipient : recipientsList) {
                    // Placeholder contacts use the id as both user id and display name. Every
                    // other field is empty rather than null.
                    XsiContact contact = new XsiContact();
                    contact.setUserId(recipient);
                    contact.setDisplayName(recipient);
                    contact.setFirstName("");
                    contact.setLastName("");
                    contact.setEmail("");
                    contact.setPhoneNumber("");
                    contact.setMobileNumber("");
                    contact.setExtension("");
                    recipients.add(contact);
                }

                runOnUiThread(() -> startChatWithRecipients(recipients, type));
            }
        } else {
            runOnUiThread(() -> openFirstMessage(messages));
        }
    }

    private void openMessageThread(MessageBean messageBean) {
        openConversation(messageBean);
    }

    private void startChatWithRecipients(List<XsiContact> recipients, String type) {
        startChat(false, recipients, "chat".equalsIgnoreCase(type) ? 2 : 4);
        // This dismisses the progress dialog shown for the deep link.
        AppUtils.dismissProgressDialog();
    }

    private void openFirstMessage(ArrayList<MessageBean> messages) {
        // The caller only reaches this with a non-empty list, so index 0 exists.
        openConversation(messages.get(0));
    }

    /**
     * Gets the password expire warn before days from config
     */
    private int getPasswordExpiryWarnDays() {
        int warnDays;
        ConfigDetailsBean configDetails = AppUtils.loadConfigDetails();
        // Get the password expiry days from config if available else from the resources.
        if (configDetails != null) {
            // The resource value is the fallback both when the config has no value and when no
            // config is loaded.
            warnDays =  configDetails.getPasswordExpiryWarnBeforeDays(getResources().getInteger(R.integer.passwordExpiryWarnBeforeDays));
        } else {
            warnDays = getResources().getInteger(R.integer.passwordExpiryWarnBeforeDays);
        }
        return warnDays;
    }

    /**
     * Check if the current password has expired.
     * Opens the update password page if it has expired, or shows a dialog if it is due to expire
     * in getPasswordExpiryWarnDays() days.
     */
    private void checkPasswordExpiry() {
        // Decide if we should ask the user for a password change.
        // 1. If the password does not expire then the ExpiresDays will be empty in the user profile.
        // 2. If the password expiry dialog has already been displayed within the last day then skip it.
        // 3. If the password has expired already then ask the user to change it.
        // 4. If the password is due to expire in getPasswordExpiryWarnDays() then ask the user to change it.

        if (!AppUtils.isPasswordExpiryCheckEnabled()) {
            return;
        }

        // Get the user profile
        UserProfileData userProfile = UserSession.getInstance().getUserProfile();
        if (userProfile != null) {
            String expiryDays = userProfile.getPasswordExpiresDays();
            if (!TextUtils.isEmpty(expiryDays)) {
                long expiryDaysValue = AppUtils.toLong(expiryDays);
                long passwordExpiryDays = getPasswordExpiryWarnDays(); //  Number of days before password expiry we can warn the user

                AppLogger.debug("HomeScreenActivity", "Checking the Password expiry to show the dialog asking the user to update the password. [ExpiryDays:" + expiryDays + "]");
                // Example: with 14 warn days, 5 days left shows the reminder dialog and 0 or fewer
                // opens the update page. 20 days left does nothing.
                if (expiryDaysValue > 0 && expiryDaysValue <= passwordExpiryDays) {
                    long lastPasswordExpiresDisplayTimestamp = Preferences.getInstance().getPasswordExpiryShownTime(ApiClient.getInstance().getUserId());
                    long now = System.currentTimeMillis();
                    // 86400000 ms is 24 hours, so the reminder appears at most once a day for each
                    // user id.
                    if (now >= (lastPasswordExpiresDisplayTimestamp + 86400000L)) {
                        AppLogger.debug("HomeScreenActivity", "Displaying Password Expiry dialog");
                        AppUtils.showPasswordExpiryDialog(this, expiryDaysValue);
                    }
                } else if (expiryDaysValue <= 0) {
                    AppLogger.debug("HomeScreenActivity", "Launching the Update Password page since the password was already expired.[ExpiryDays:" + expiryDays + "]");
                    Logger.launchUpdatePassword(this);
                }
            }
        } else {
            AppLogger.debug("HomeScreenActivity", "User profile Data is null, skipping expiry check");
            // Without a profile, a pending sign-out flag is consumed instead. It is cleared before
            // signOut so the sign-out runs only once.
            boolean userSignOut = Preferences.getAppBoolean("connect.app.SIGN_OUT", false);
            if (userSignOut) {
                Preferences.putAppBoolean("connect.app.SIGN_OUT", false);
                signOut(false);
            }
        }
    }

    private void checkTokenExpiry() {
        Long timeStamp = Preferences.getTokenExpiry();
        // The stored expiry is in seconds and -1 means no token expiry is known, so no dialog is
        // shown. Multiplying by 1000 gives milliseconds to compare with the clock.
        if (timeStamp != -1) {
            timeStamp = timeStamp * 1000;
            long diff = timeStamp - System.currentTimeMillis();
            // toHours truncates, so 72.9 hours left counts as 72 and falls in the 2 bucket. For
            // example, 80 hours gives 3, 30 hours gives 1, and anything up to 24 hours gives 0.
            // That includes a negative difference, meaning the token has already expired.
            long remainingDiff = TimeUnit.MILLISECONDS.toHours(diff);
            AppLogger.debug("HomeScreenActivity", "Checking the token expiration to show the dialog asking the user to relogin. [ExpiryDays:" + timeStamp + "]");
            int remTokenTime = Integer.MAX_VALUE;
            if ((remainingDiff > 72) && (remainingDiff <= 96)) {
                remTokenTime = 3;
            } else if ((remainingDiff > 48) && (remainingDiff <= 72)) {
                remTokenTime = 2;
            } else if ((remainingDiff > 24) && (remainingDiff <= 48)) {
                remTokenTime = 1;
            } else if ((remainingDiff <= 24)) {
                remTokenTime = 0;
            }

            // More than 96 hours left keeps Integer.MAX_VALUE, which suppresses the dialog.
            if (remTokenTime <= 3) {
                AppUtils.showTokenExpiryDialog(this, Integer.valueOf(remTokenTime));
            }
        }
    }

    public void onConfigDownloaded() {
        // Posting to the handler moves the refresh onto the main thread, whatever thread reports
        // the download.
        handler.post(() -> refreshLandingPage());
    }

    /**
     * Refreshes the landing page shown in the menu frame once the config has been downloaded.
     */
    private void refreshLandingPage() {
        AppLogger.debug("HomeScreenActivity", "On config download complete");
        Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        // The refresh only applies when the menu frame holds a usable web view fragment and the
        // config has a landing link with a URL.
        if (!isFragmentInvalid(menuFragment)) {
            if (menuFragment instanceof WebViewFragment) {
                if (getConfigDetails() != null && getConfigDetails().getDeploymentModel() != null) {
                    LinkBean.Link mainScreenLink = getConfigDetails().getDeploymentModel().getLandingPageLink();
                    if (mainScreenLink != null && !TextUtils.isEmpty(mainScreenLink.getUrl())) {
                        WebViewFragment webViewFragment = (WebViewFragment) menuFragment;
                        String url = webViewFragment.getCurrentUrl();
                        // If the same landing page has already loaded with a title, only the link
                        // object is updated and the page is not reloaded.
                        if (mainScreenLink.getUrl().equals(url) && !TextUtils.isEmpty(webViewFragment.getPageTitle())) {
                            webViewFragment.updateLandingPageLink(getConfigDetails().getDeploymentModel().getLandingPageLink());
                        } else {
                            // Otherwise reload the landing page.
                            AppLogger.debug("HomeScreenActivity", "Refresh landing page");
                            // The loaded flag is reset before reloading so the fragment treats the
                            // reload as a fresh load.
                            webViewFragment.setPageLoaded(false);
                            webViewFragment.setLandingPageLink(getConfigDetails().getDeploymentModel().getLandingPageLink());
                            webViewFragment.reloadPage();
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the toolbar menu as per the update in the content fragment.
     */
    public void updateToolbarForContent() {
        Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (contentFragment != null) {
            // The toolbar is left untouched while the contact picker is the content.
            if (contentFragment instanceof ContactPickerFragment) {
                return;
            }
            updateToolbar(contentFragment);
        }
    }

    /**
     * Updates the Toolbar menu
     *
     * @param currentFragment Current fragment which is displayed.
     */
    public void updateToolbar(Fragment currentFragment) {
        // The inflated menu.
        runTask(this::invalidateOptionsMenu);

        // Update the visibility of the toolbar.
        if (currentFragment instanceof CallDialogFragment) {
            // In case of the call fragment we need to hide the complete toolbar.
            toolbar.setVisibility(View.GONE);
        } else {
            showToolbar();
        }

        // Fragments with a Save button get a custom toolbar width that leaves room for the button.
        if ((currentFragment instanceof BaseFragment)
                || (currentFragment instanceof ProfileEditFragment)
                || (currentFragment instanceof MessagesFragment)
                || (currentFragment instanceof NoteEditFragment)
                || (currentFragment instanceof StatusEditFragment)) {
            // Display the Save button on the menus, the enable state of the button will be handled in the fragment.
            TextView cancel = toolbar.findViewById(R.id.toolbar_cancel);
            // The same toolbar_cancel view serves as the Save button for these fragments.
            cancel.setText(R.string.save);
            cancel.setVisibility(View.VISIBLE);


            // measure(0, 0) measures with an unspecified size so the Save text has a measured
            // width before layout has run.
            cancel.measure(0, 0);
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Point point = new Point();
            wm.getDefaultDisplay().getSize(point);
            int screenWidth = point.x;
            int saveWidth = cancel.getMeasuredWidth();
            // Example: a 1080 px screen, a 200 px Save button and a 144 px nav icon leave 1080 -
            // 200 - 144 - 100 = 636 px for the custom toolbar root.
            int maxRoomForTextView = screenWidth - saveWidth - getResources().getDimensionPixelSize(R.dimen.toolbar_nav_icon_width) - 100;

            View root = toolbar.findViewById(R.id.customToolbarRoot);
            if (root != null) {
                ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
                layoutParams.width = maxRoomForTextView;
                root.setLayoutParams(layoutParams);
            }
        } else {
            // Hide the button text and let the custom toolbar root wrap its content.
            TextView cancel = toolbar.findViewById(R.id.toolbar_cancel);
            if (cancel != null) {
                cancel.setText(R.string.cancel);
                cancel.setVisibility(View.GONE);
            }

            View root = toolbar.findViewById(R.id.customToolbarRoot);
            if (root != null) {
                ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                root.setLayoutParams(layoutParams);
            }
        }

        // Activate the currently selected item on the menu.
        if ((getTargetType() == DeploymentModel.TargetType.MESSAGING && currentFragment instanceof MessagingFragment)
                || (getTargetType() == DeploymentModel.TargetType.WEB_VIEW && currentFragment instanceof WebViewFragment)
                || (getTargetType() == DeploymentModel.TargetType.RECENT_CALLS && currentFragment instanceof CallsFragment)
                || (getTargetType() == DeploymentModel.TargetType.DIAL_PAD && currentFragment instanceof DialPadFragment)
        ) {

            selectMenuItem(true, null, -1);
        }

        // A single back stack entry means the fragment is the top-level screen.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            if (getTargetType() == DeploymentModel.TargetType.WEB_VIEW
                    && currentFragment instanceof WebViewFragment
            ) {
                WebViewFragment webViewFragment = (WebViewFragment) currentFragment;
                webViewFragment.onActivityEvent(101);
            }
        }

        if (getTargetType() == DeploymentModel.TargetType.RECENT_CALLS) {
            // Switch the calls fragment in the menu frame back to its ongoing calls.
            if (getSupportFragmentManager().getBackStackEntryCount() == 1
                    || (getSupportFragmentManager().getBackStackEntryCount() == 2 && AppUtils.isDualPane())
            ) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
                if (fragment instanceof CallsFragment) {
                    ((CallsFragment) fragment).showOngoingCalls();
                }
            }
        }

        // The call banner is re-evaluated on every toolbar update because its visibility depends
        // on the current fragment.
        updateCallProgress();
    }


    public void updateCallProgress() {
        Fragment activeFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // On tablets or in split view the banner shows for any in-progress call. On a phone it is
        // hidden while the call screen, contacts or dial pad fills the content frame.
        if (AppSession.getInstance().isCallInProgress()

                && (getResources().getBoolean(R.bool.isTablet) || isSplitView()
                || (!(activeFragment instanceof CallDialogFragment)
                && !(activeFragment instanceof ContactsFragment)
                && !(activeFragment instanceof DialPadFragment)))) {

            applyStatusBarColor(R.color.SymbolicRed);

            callProgressContainer.setVisibility(View.VISIBLE);
        } else {

            TextView callProgressText = callProgressContainer.findViewById(R.id.callProgressText);
            // The text is cleared so an old value is not shown when the banner reappears.
            callProgressText.setText("");

            applyStatusBarColor(R.color.PrimaryBackground);

            callProgressContainer.setVisibility(View.GONE);

            // Update the hamburger icon after a short delay.
            new Handler().postDelayed(() -> updateHamburgerIcon(), 200);

        }

    }

    public void setCallProgressText(String text) {
        // Updates are dropped while the banner is hidden, so callers need not check call state
        // first.
        if (callProgressContainer.getVisibility() == View.VISIBLE) {
            TextView callProgressText = callProgressContainer.findViewById(R.id.callProgressText);
            callProgressText.setText(text);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // isActive selects the restore path, which also sends event 100 to the web view fragment.
        // Otherwise the checks are posted so they run after the current main-thread message
        // finishes.
        if (isActive) {
            initOnStart(true);
        } else {
            handler.post(() -> startConnectivityChecks());
        }
    }

    private void startConnectivityChecks() {
        initOnStart(false);
    }


    private void initOnStart(boolean isRestore) {
        // An already connected client is handed to the presence formatter. Otherwise a connection
        // is started.
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                PresenceFormatter.getInstance().setGoogleApiClient(googleApiClient);
            } else {
                googleApiClient.connect();
            }
        }


        try {
            // A registration failure is only logged, so the message sync, expiry check and service
            // stop below still run.
            registerReceiverSafely(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        } catch (Exception e) {
            AppLogger.error("HomeScreenActivity", e.getMessage(), e);
        }

        if (NetworkMonitor.getInstance().isConnected(HomeScreenActivity.this)) {
            if (Preferences.getBoolean("FORCE_MH", false) || AppUtils.isMessageSyncRequired() || AppUtils.isPresenceEnabled()) {
                // FORCE_MH is a one-shot flag. It is cleared before the request goes out, whatever
                // the outcome.
                Preferences.putBoolean("FORCE_MH", false);
                AppLogger.debug("HomeScreenActivity", "Request for get messages");
                // Messages are fetched from the last sync time. Only a response leads to a
                // presence refresh, which is then applied on the UI thread. A failure does
                // nothing.
                ApiClient.getInstance().getMessages(Preferences.getLastSyncTime(), new Callback<MessageResponse>() {
                    @Override
                    public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                        if (AppUtils.isPresenceEnabled()) {
                            AppLogger.debug("HomeScreenActivity", "Get Presence");
                            refreshFromServer();
                            runOnUiThread(() -> {
                                updatePresence();
                            });
                        }

                    }

                    private void updatePresence() {
                        refreshPresence(false);
                    }

                    @Override
                    public void onFailure(Call<MessageResponse> call, Throwable t) {

                    }

                });
            }
        }
        Preferences.getInstance();
        // The background start time is reset to 0 on every start.
        Preferences.putLong("BACKGROUND_START_TIME", (long) 0);
        runTask(() -> {
            checkPasswordExpiry();
        });

        // The floating head service is stopped while this activity is in the foreground.
        stopService(new Intent(HomeScreenActivity.this, IMHeadService.class));

        // Event 100 is sent only on restore, and only when the web view is the target.
        if (isRestore && getTargetType() == DeploymentModel.TargetType.WEB_VIEW) {
            Fragment webFragment = getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG);
            if (webFragment != null) {
                WebViewFragment f = (WebViewFragment) webFragment;
                f.onActivityEvent(100);
            }
        }
    }


    public void requestLocation(ActivityCallback callback) {
        DataRestrictionHelper.runIfAllowed(this, () -> {
            startLocationUpdates(callback);
        });
    }
    private void startLocationUpdates(ActivityCallback callback) {

        // Only one callback is kept, so a later request replaces an earlier one.
        connectionEvent = callback;

        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setInterval(60000L);
        locationRequest.setFastestInterval(3600000L);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // The settings dialog is shown without a "never" option.
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        ResultCallback<LocationSettingsResult> resultCallback = result1 -> handleLocationSettings(result1);
        result.setResultCallback(resultCallback);

        // If the client is not yet connected, connecting it lets the settings check proceed.
        if (googleApiClient != null && !googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
    }

    private void handleLocationSettings(LocationSettingsResult result) {
        connectionStatus = result.getStatus();
        switch (connectionStatus.getStatusCode()) {
            // The user must act here. The outcome comes back to this activity's onActivityResult
            // under request code 10010.
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                try {
                    AppLogger.debug("HomeScreenActivity", "Location::log Requesting for user action to enabled the Device Location service for balanced power accuracy.");
                    connectionStatus.startResolutionForResult(HomeScreenActivity.this, 10010);
                } catch (IntentSender.SendIntentException e) {
                    AppLogger.error("HomeScreenActivity", e.getMessage(), e);
                }
                break;
            // Only SUCCESS reports to the callback. Other status codes leave it uncalled.
            case LocationSettingsStatusCodes.SUCCESS:
                AppLogger.debug("HomeScreenActivity", "Location::log Device Location service is already enabled.");
                if (connectionEvent != null)
                    connectionEvent.onResult(connectionStatus.getStatusCode() == LocationSettingsStatusCodes.SUCCESS);
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        AppLogger.debug("HomeScreenActivity", "onNewIntent called");
        // Drawers are closed first so the screen the intent opens is not covered.
        drawerLayout.closeDrawers();
        app.handleIntent(this, intent);
        MucInviteManager.getInstance().handleIntent(HomeScreenActivity.this, intent);
        // The app, the MUC invite manager and the calling handler each get the same intent, in
        // this order.
        handleCallingIntent(intent);
    }

}
