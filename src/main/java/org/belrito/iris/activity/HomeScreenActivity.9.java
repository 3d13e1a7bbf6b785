package org.belrito.iris.activity;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.activity.CommonActivityListener;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.logging.AppLogger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.android.gms.common.api.GoogleApiClient;
import com.redcentric.connect_mobile.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.belrito.iris.adapters.ContactListAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.AppContext;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.calls.AppSession;
import org.belrito.iris.calls.ui.CallDialogFragment;
import org.belrito.iris.datamodel.MenuEntry;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.ContactDatabase;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.ChatWindowFragment;
import org.belrito.iris.fragments.ContactDetailDialogFragment;
import org.belrito.iris.fragments.ContactsFragment2;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.GroupChatFragment;
import org.belrito.iris.fragments.ToolbarHost;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.listeners.FragmentCallback;
import org.belrito.iris.listeners.NavigationListener;
import org.belrito.iris.managers.CallSessionProvider;
import org.belrito.iris.managers.MessageCounter;
import org.belrito.iris.managers.UserSession;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Preferences;
import org.belrito.iris.voicemail.VoicemailFragment;

public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener,
        View.OnLongClickListener, SearchView.OnQueryTextListener, CommonActivityListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ContactListAdapter.Listener, NavigationListener {

    private ViewGroup contentContainer;
    private Toolbar toolbar;

    MenuItem searchMenuItem;

    private ArrayList<MenuEntry> menuItems;
    private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;

    private TextView badgeTextView, callRoomTextView;
    private boolean fromNotification = false;

    private ContactListAdapter mAdapter;
    private Intent pendingIntent;
    private boolean pendingDeepLink;
    private Intent deferredIntent;
    private boolean paused;
    private Intent missedCallIntent;
    private AppContext app;
    private boolean isActive;

    private List<BroadcastReceiver> receivers = new ArrayList<>();
    private Timer refreshTimer;

    private ImageView profileImageView;
    private RelativeLayout bannerLayout;

    private DrawerLayout mDrawerLayout;

    /**
     * Rebuilds the web link entries of the side menu. Entries from an earlier build are removed
     * first, so calling this again does not duplicate them.
     */
    private void createWebLinkMenu() {
        AppLogger.debug("HomeScreenActivity", "create Web link");
        Iterator<MenuEntry> it = menuItems.iterator();
        int dividerCount = 0;
        while (it.hasNext()) {
            MenuEntry menuEntry = it.next();
            if (menuEntry.getId() == getResources().getInteger(R.integer.menu_support_link_id))
                it.remove();
            // Only the first divider with this id is kept. Each build inserts one more in front of
            // the original, and later copies are removed here.
            if(menuEntry.getId() == getResources().getInteger(R.integer.menu_divider_id_3)){
                if(dividerCount != 0)
                    it.remove();
                dividerCount++;
            }
        }
        if (getConfigDetails() != null) {
            LinkBean linkBean = getConfigDetails().getLinkBean();

            if (linkBean != null && linkBean.isEnabled() && linkBean.getLinkSize() > 0) {
                List<MenuEntry> menuEntryList = null;
                List<LinkBean.Link> links = linkBean.getLinks();
                AppLogger.debug("HomeScreenActivity", "Link type: "+linkBean.getType());
                // "direct" lists every enabled link as its own entry. Any other type adds a single
                // "support links" entry.
                if (linkBean.getType().equals("direct")) {
                    if (links != null && links.size() > 0) {
                        menuEntryList = new ArrayList<>();
                        int i = 0;
                        int[] iconIds = {R.drawable.weblink_1, R.drawable.weblink_2, R.drawable.weblink_3};
                        int iconId;
                        for (LinkBean.Link link : links) {
                            if (link.isEnabled()) {
                                // The icon follows the link's position in the full list, since
                                // disabled links still advance i. For example, with links enabled,
                                // disabled, enabled the icons are weblink_1 and weblink_3.
                                iconId = iconIds[i % 3];
                                MenuEntry menuEntry = new MenuEntry(getResources().getInteger(R.integer.menu_support_link_id), 0,iconId);
                                menuEntry.setLink(link);
                                menuEntryList.add(menuEntry);
                            }
                            i++;
                        }
                    }
                } else {
                    if (links != null && links.size() > 0) {
                        menuEntryList = new ArrayList<>();
                        menuEntryList.add(new MenuEntry(getResources().getInteger(R.integer.menu_support_link_id), R.string.support_links,R.drawable.link));
                    }
                }
                if (menuEntryList != null && menuEntryList.size() > 0) {
                    AppLogger.debug("HomeScreenActivity", "web button links size: " + menuEntryList.size());
                    int linkIndex = -1;
                    MenuEntry newEntry = new MenuEntry(getResources().getInteger(R.integer.menu_divider_id_3), 0, 0);
                    // New entries go in front of the existing divider, found with indexOf on a
                    // freshly built divider entry. If the menu has no such divider, nothing is
                    // added.
                    linkIndex = menuItems.indexOf(newEntry);
                    // The divider goes first, so the links are separated from the entries above
                    // them.
                    menuEntryList.add(0, newEntry);
                    if (linkIndex != -1) {
                        menuItems.addAll(linkIndex, menuEntryList);
                    }
                }
            }
        }
    }

    /**
     * Picks the contact whose phone numbers fill the WorkPhone, MobilePhone and Extension
     * placeholders. The order is the current call's contact, then the user's contact looked up by
     * IMP id, then by user id. If none is found, those placeholders become empty.
     */
    public void loadWebLink(LinkBean.Link link, boolean launchInBrowser, boolean isMobileProfile){
        AppLogger.debug("HomeScreenActivity", "Fetch contact details ");
        // Progress is shown only for browser launches. It is hidden again in openUrl or on a token
        // error.
        if(launchInBrowser)
            AppUtils.showProgress(this,"");

        Contact2 activeContact = CallSessionProvider.getInstance().getContact(CallSessionProvider.getInstance().getCurrentContactId());

        if(activeContact == null) {
            ContactDatabase db = ((IrisApp) getApplicationContext()).getContactDatabase();
            if(db != null) {
                UserProfileData profile = UserSession.getInstance().getUserProfile();
                if (profile != null) {
                    String loginUserJid = profile.getImpId();
                    if(!TextUtils.isEmpty(loginUserJid))
                        activeContact = db.findContact(loginUserJid);
                    String bwUserId =profile.getUserId();
                    if(activeContact == null && !TextUtils.isEmpty(bwUserId))
                        activeContact = db.findContact(bwUserId);
                }

            }
        }
        buildWebLinkUrl(activeContact, link, isMobileProfile);
    }

    private void buildWebLinkUrl(Contact2 activeContact, LinkBean.Link link, boolean launchInBrowser){
        AppLogger.debug("HomeScreenActivity","web link replace tag with value");
        // With no session there is nothing to fill in. The web view's loading state is stopped so
        // it does not spin forever, and no url is built.
        if (UserSession.getInstance().isLoggedOut() || UserSession.getInstance().getUserProfile() == null) {
            WebViewFragment webViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG);
            if (webViewFragment != null) {
                webViewFragment.setLoading(false);
                webViewFragment.setProgressVisibility(View.GONE);
            }
            return;
        }
        // Login details are reloaded before the check, because the XSP value below is read from
        // them.
        UserSession.getInstance().loadLoginDetails();
        if (UserSession.getInstance().getLoginDetails() != null && link != null && !TextUtils.isEmpty(link.getUrl())) {
            AppLogger.debug("HomeScreenActivity", "login Details available");
            String encodedUrl = link.getUrl();
            // For "ext" targets an optional token is made required. For example
            // "%(OptionalBWToken)" becomes "%(BWToken)" and is later filled with a fetched token.
            // For other targets the optional placeholder is set to "0" further down.
            if (encodedUrl.contains("OptionalBWToken") && "ext".equalsIgnoreCase(link.getTarget())) {
                encodedUrl = encodedUrl.replaceAll("OptionalBWToken","BWToken");
            }
            String userName = null;

            ConfigDetailsBean configDetailsBean = getConfigDetails();
            if(configDetailsBean != null) {
                userName = getConfigDetails().getSipUsername();
            }
            String workPhone = null, mobilePhone = null, extension = null;
            if(activeContact != null){
                workPhone = AppUtils.getPhoneNumber(activeContact, 2,false);
                mobilePhone = AppUtils.getPhoneNumber(activeContact, 8,false);
                extension = AppUtils.getPhoneNumber(activeContact, 4,false);
            }
            boolean encode = link.isEncode();
            // The token value is masked before the url is logged.
            AppLogger.debug("HomeScreenActivity", "Before replace url "+encodedUrl.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)", "******&"));
            // Placeholders have the form %(Name), matched case-insensitively. Each value goes
            // through encodeParam, so a null value becomes an empty string. Values are used as
            // replaceAll replacement strings, where '$' and '\' have special meaning; with
            // encoding on, Uri.encode turns them into percent escapes.
            encodedUrl = encodedUrl.replaceAll("%(\\((?i)BWUserID\\))", encodeParam(UserSession.getInstance().getUserId(), encode));
            encodedUrl = encodedUrl.replaceAll("%(\\((?i)FirstName\\))", encodeParam(UserSession.getInstance().getUserProfile().getFirstName(), encode));
            encodedUrl = encodedUrl.replaceAll("%(\\((?i)LastName\\))", encodeParam(UserSession.getInstance().getUserProfile().getLastName(), encode));
            encodedUrl = encodedUrl.replaceAll("%(\\((?i)Username\\))", encodeParam(userName, encode));
            encodedUrl = encodedUrl.replaceAll("%(\\((?i)JID\\))", encodeParam(UserSession.getInstance().getUserProfile().getImpId(), encode));
            encodedUrl = encodedUrl.replaceAll("%(\\((?i)EMailAddress\\))", encodeParam(UserSession.getInstance().getUserProfile().getEmailAddress(), encode));
            encodedUrl = encodedUrl.replaceAll("%(\\((?i)WorkPhone\\))", encodeParam(workPhone, encode));
            encodedUrl = encodedUrl.replaceAll("%(\\((?i)MobilePhone\\))", encodeParam(mobilePhone, encode));
            encodedUrl = encodedUrl.replaceAll("%(\\((?i)Extension\\))", encodeParam(extension, encode));
            encodedUrl = encodedUrl.replaceAll("%(\\((?i)Language\\))", encodeParam(Locale.getDefault().getLanguage(), encode));
            encodedUrl = encodedUrl.replaceAll("%(\\((?i)XSP\\))", encodeParam(UserSession.getInstance().getLoginDetails().getXsp(), encode));
            encodedUrl = encodedUrl.replaceAll("%(\\((?i)OptionalBWToken\\))", "0");
            String formattedUrl = encodedUrl;
            AppLogger.debug("HomeScreenActivity", "After replace url "+formattedUrl.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)", "******&"));
            String finalUrl = formattedUrl;
            String urlPattern = "(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)";
            // A login token is fetched only when %(BWToken) is still in the url. While one fetch
            // is pending, a second link request is logged and dropped, and the progress shown by
            // loadWebLink stays up until the first fetch ends.
            if(finalUrl.contains("%(BWToken)")) {
                if (tryAwaitLoginToken()) {
                    AppLogger.debug("HomeScreenActivity", "Fetch LoginToken");
                    UserSession.getInstance()
                            .fetchLoginToken()
                            .subscribe(token -> onLoginTokenReady(finalUrl, urlPattern, link, launchInBrowser, token)
                                    , throwable -> onLoginTokenError(throwable));
                }  else {
                    AppLogger.debug("HomeScreenActivity", "Fetching LoginToken in progress");
                }
            } else {
                openUrl(link, finalUrl, launchInBrowser);
            }
        }
    }

    private void onLoginTokenReady(String finalUrl, String urlPattern, LinkBean.Link link, boolean launchInBrowser, String andWinLoginToken) throws Exception {
        AppLogger.debug("HomeScreenActivity", "After replace LoginToken "+finalUrl.replaceAll(urlPattern, "******&"));
        finalUrl = finalUrl.replaceAll("%(\\((?i)BWToken\\))", andWinLoginToken);
        openUrl(link, finalUrl, launchInBrowser);
        // Clearing the marker after opening the url lets the next link request fetch a fresh token
        // at once instead of waiting out the 20 s.
        cancelAwaitLoginToken();
    }

    /**
     * openUrl is never reached on this path, so the progress has to be hidden here, and the marker
     * cleared so a retry can fetch again.
     */
    private void onLoginTokenError(Throwable throwable) throws Exception {
        AppUtils.hideProgress();
        AppLogger.error("HomeScreenActivity",throwable.getMessage(),throwable);
        cancelAwaitLoginToken();
    }

    /**
     * The refresh timer is the in-flight marker. Only a caller that finds no timer starts the wait
     * and the fetch, and it gets true.
     */
    private boolean tryAwaitLoginToken(){
        if (refreshTimer == null) {
            awaitLoginToken();
            return true;
        }
        return false;
    }

    /**
     * Opens a 20000 ms window during which new token fetches are refused. When it runs out, the
     * marker is cleared but the pending fetch is not stopped.
     */
    public void awaitLoginToken() {
        AppLogger.debug("HomeScreenActivity", "awaitLoginToken...");
        // Any earlier timer is cancelled first, so at most one timeout is ever scheduled.
        cancelAwaitLoginToken();
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                AppLogger.debug("HomeScreenActivity", "LoginToken wait time out");
                // This runs on the Timer's own thread, not the UI thread.
                refreshTimer = null;
            }
        }, 20000);

    }

    public void cancelAwaitLoginToken(){
        if (refreshTimer!=null) {
            AppLogger.debug("HomeScreenActivity", "cancelAwaitLoginToken...");
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Returns an empty string for null. If encoding throws, the value is returned as it was.
     */
    private String encodeParam(String param, boolean isEncode) {
        try{
            if(param == null)
                return "";
            if (isEncode) {
                param = Uri.encode(param,"UTF-8");
            }
        } catch (Exception e) {
            AppLogger.error("HomeScreenActivity",e.getMessage(),e);
        }
        return param;
    }

    private void openUrl(LinkBean.Link link, String formattedUrl, boolean launchInBrowser){
        try{
            // While paused nothing is opened, and the progress is left as it is.
            if (paused) return;
            AppUtils.hideProgress();
            // The login token is masked up to the next '&' or the end of the url
            AppLogger.debug("HomeScreenActivity", "encoded url: "+formattedUrl.replaceAll("(?i)(\\s*BWToken\\s*)(\\s*=\\s*)[^&]*", "$1$2******"));
            WebViewFragment webViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG);
            // There are three outcomes. An existing web view fragment reloads the url unless a
            // browser launch is asked for. A "main" target loads into the group chat fragment.
            // Anything else opens an external viewer.
            if (!launchInBrowser && webViewFragment != null) {
                // When the web view is showing this same link, the filled url is stored as its
                // landing page parameters.
                if (link.getUrl().equalsIgnoreCase(webViewFragment.getUrl()))
                    Preferences.putString("landing_page_url_params", formattedUrl);
                String finalFormattedUrl = formattedUrl;
                // openUrl can be reached from the token subscription, whose thread is not fixed
                // here, so fragment work is posted to the UI thread.
                runOnUiThread(() -> setWebLinkUrl(webViewFragment, finalFormattedUrl));
            } else {
                if(link.getTarget() != null && link.getTarget().equalsIgnoreCase("main")){
                    String finalFormattedUrl1 = formattedUrl;
                    runOnUiThread(() -> updateWebLinkFragment(finalFormattedUrl1));
                } else {
                    Analytics.getInstance().trackEvent("Web Link");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(formattedUrl));
                    // If no app can handle the url, the exception is caught and logged below.
                    startActivity(browserIntent);
                }
            }

        } catch (Exception e) {
            AppLogger.error("HomeScreenActivity",e.getMessage(),e);
        }
    }

    private static void setWebLinkUrl(WebViewFragment webViewFragment, String formattedUrl) {
        webViewFragment.loadUrl(formattedUrl);
    }

    private void updateWebLinkFragment(String formattedUrl) {
        // If no group chat fragment is showing, the url is dropped.
        GroupChatFragment newCallFragment = (GroupChatFragment) getSupportFragmentManager().findFragmentByTag(GroupChatFragment.TAG);
        if(newCallFragment != null) {
            newCallFragment.loadUrl(formattedUrl);
        }
    }

    public void showWebLink(LinkBean.Link link) {
        AppLogger.info("HomeScreenActivity","Launching Web Link View Fragment");
        GroupChatFragment newCallFragment = new GroupChatFragment();

        newCallFragment.setLink(link);
        newCallFragment.setCallback((FragmentCallback)null);

        getDialogLauncher().show(newCallFragment, GroupChatFragment.TAG);

    }

    public void dismissWebLink() {
        GroupChatFragment newCallFragment = (GroupChatFragment) getSupportFragmentManager().findFragmentByTag(GroupChatFragment.TAG);
        if(newCallFragment != null)
        {
            newCallFragment.dismiss();
            setWebLinkVisible(false);
        } else {
            closeWebLinkScreen(false);
        }
    }

    /**
     * On tablets the call fragment opens through showTabletFragment under id 2003. On phones the
     * call screen is minimized first, so the new fragment is not hidden behind it.
     */
    public void showCallFragmentOfType(int pType) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", pType);
        if (getResources().getBoolean(R.bool.isTablet)) {
            bundle.putInt("fragmentId", 2003);
            showTabletFragment(bundle);
        } else {
            AppSession.getInstance().minimizeCallScreen();
            showNewCallFragment(bundle, null);
        }
    }

    /**
     * The contact detail dialog is dismissed and the search view collapsed first, so neither stays
     * over the new fragment. A null manager means the activity's own.
     */
    public void showNewCallFragment(Bundle pArgs, FragmentManager fragmentManager) {


        FragmentTransaction transaction;
        ContactDetailDialogFragment dFrag = (ContactDetailDialogFragment) getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment");
        if (dFrag != null) {
            dFrag.dismiss();
        }

        if (toolbar != null)
            toolbar.collapseActionView();

        AppLogger.info("HomeScreenActivity","Launching New Call Fragment");
        ContactsFragment2 newCallFragment = new ContactsFragment2();
        newCallFragment.setArguments(pArgs);

        if (fragmentManager == null)
            transaction = getSupportFragmentManager().beginTransaction();
        else
            transaction = fragmentManager.beginTransaction();

        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, newCallFragment, ContactsFragment2.TAG);
        transaction.addToBackStack(ContactsFragment2.TAG);
        // This commits even after state has been saved. In that case the change is not kept if the
        // activity is recreated. The back stack entry lets Back return to the previous screen.
        transaction.commitAllowingStateLoss();
    }

    public void showDialpadFragment(int mode, int pType, FragmentManager fragmentManager) {


        FragmentTransaction transaction;
        AppLogger.info("HomeScreenActivity","Launching Dialpad Fragment");
        DialPadFragment dialpadFragment = new DialPadFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("sip_type", mode);
        bundle.putInt("type", pType);
        dialpadFragment.setArguments(bundle);

        if (fragmentManager == null)
            transaction = getSupportFragmentManager().beginTransaction();
        else
            transaction = fragmentManager.beginTransaction();

        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, dialpadFragment, DialPadFragment.TAG);
        transaction.addToBackStack(DialPadFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Nothing happens if voicemail already fills the content frame. Otherwise any contact or call
     * dialog is dismissed first, so it does not cover the voicemail screen.
     */
    public void showVoiceMail() {
        AppLogger.debug("HomeScreenActivity", "Voice mail action");
        mDrawerLayout.closeDrawers();
        FragmentManager fragmentManager;
        if (getResources().getBoolean(R.bool.isTablet)) {
            fragmentManager = getDetailFragmentManager();
        } else {
            fragmentManager = getSupportFragmentManager();
        }
        // On tablets the detail manager may be null, and then the already-shown check is skipped.
        if (fragmentManager != null) {
            Fragment voicemailFragment = fragmentManager.findFragmentById(R.id.content_frame);
            if (voicemailFragment instanceof VoicemailFragment) {
                AppLogger.debug("HomeScreenActivity", "Voice mail fragment is already in foreground");
                return;
            }
        }
        FragmentManager fm = getSupportFragmentManager();
        Fragment contactDialog = fm.findFragmentByTag("ContactDetailDialogFragment");
        if (contactDialog instanceof ContactDetailDialogFragment) {
            ((ContactDetailDialogFragment) contactDialog).dismissAllowingStateLoss();
        }
        fm = getSupportFragmentManager();
        Fragment callDialog = fm.findFragmentByTag("calldialogfragment");
        if (callDialog instanceof CallDialogFragment) {
            ((CallDialogFragment) callDialog).dismissAllowingStateLoss();
        }
        if (getResources().getBoolean(R.bool.isTablet)) {
            Bundle args = new Bundle();
            args.putInt("fragmentId", 1025);
            args.putInt("position", 0);
            showTabletFragment(args);
        } else {
            launchMenuOption(0, 1025, null, null);
        }
    }

    public void requestNewSipCall() {
        AppLogger.info("HomeScreenActivity","Request New Sip Call");
        showCallFragmentOfType(1);
    }

    public void requestSipTransfer() {
        AppLogger.info("HomeScreenActivity","Request Sip Transfer ");
        showCallFragmentOfType(2);
    }

    public void requestSipConference() {
        AppLogger.info("HomeScreenActivity","Request Sip Conference ");
        showCallFragmentOfType(3);
    }


    @Override
    public void onCallDisconnected(com.belrito.android.common.calls.Call pCall, boolean pLocalDisconnect) {

        if (AppSession.getInstance().isCallScreenVisible()) {

            AppSession.getInstance().hideCallScreen();

        }

    }

    @Override
    public void showXsiCall() {
        AppLogger.info("HomeScreenActivity","Show Xsi Call");
        Handler handler = new Handler();
        // Posting defers the call until the current callback has returned. The Handler is bound to
        // the calling thread's looper.
        handler.post(HomeScreenActivity::finishXsiCall);
    }

    private static void finishXsiCall() {
        AppSession.getInstance().showXsiCall();
    }

    @Override
    public void showDialpadTab() {
        AppLogger.info("HomeScreenActivity","Show Dialpad Tab");
        ChatWindowFragment dialpadDialogFragment = (ChatWindowFragment) getSupportFragmentManager().findFragmentByTag("DialPadDialogFragment");
        if (dialpadDialogFragment == null)
            dialpadDialogFragment = new ChatWindowFragment();
        // An instance found by tag is reused. Pending transactions run at once, so a quick second
        // call sees it as added and does not show it twice.
        if (!dialpadDialogFragment.isAdded()) {
            getDialogLauncher().show(dialpadDialogFragment, "DialPadDialogFragment");
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void onCallUpdated(com.belrito.android.common.calls.Call pCall) {

        // check if its contains groupchatId.

        final String groupChatId = AppSession.getInstance().getGroupChatId(pCall);
        // A call tied to a group chat opens that chat once for each stored groupchat message with
        // the same id. Any other call shows its remote contacts.
        if (!TextUtils.isEmpty(groupChatId)) {

            Observable.fromIterable(MessageCounter.getInstance().getMessages())
                    .filter(messageBean -> isGroupChatMessage(groupChatId, messageBean))
                    .subscribeOn(Schedulers.b())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new io.reactivex.f.c() {
                        @Override
                        public void onNext(Object o) {
                            handleMessage((MessageBean) o);
                        }

                        public void handleMessage(MessageBean messageBean) {
                            HomeScreenActivity activity = HomeScreenActivity.this;
                            activity.openGroupChat(activity.getChatId(messageBean), groupChatId);
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            AppLogger.debug("HomeScreenActivity", throwable.getMessage());
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }  else  {
            showRemoteContacts(pCall.getRemoteContactInfosList());
        }
    }

    private boolean isGroupChatMessage(String groupChatId, MessageBean messageBean) throws Exception {
        // Both the type and the id are compared ignoring case.
        return "groupchat".equalsIgnoreCase(messageBean.getType()) && groupChatId.equalsIgnoreCase(getGroupChatId(messageBean));
    }

    @Override
    public void onVoicemailRequested() {
        executeAction(() -> handleVoicemailAction());
    }

    /**
     * If voicemail is available but login details are missing, nothing happens. If voicemail is
     * not available, the call fragment opens with type 0.
     */
    private void handleVoicemailAction(){
        if (AppSession.getInstance().isVoicemailAvailable()) {
            if (UserSession.getInstance().getLoginDetails() != null) {
                showVoiceMail();
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("type", 0);
            showCallFragment(bundle, null);
        }
    }

    @Override
    public void showCallLogTab() {
        if(AppUtils.isCallLogEnabled()) {
            AppLogger.info("HomeScreenActivity","Show call log Tab");
            AppSession.getInstance().minimizeCallScreen();
            showCallLogFragment((Bundle) null, (FragmentManager) null);
        }

    }


    public void dismissAllDialogs(FragmentManager fragmentManager) {
        AppLogger.info("HomeScreenActivity", "dismiss all dialogs");

        // Walks every fragment and its child managers depth-first, and dismisses each ToolbarHost.
        // Null entries in the fragment list are skipped.
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment != null) {
                if (fragment instanceof ToolbarHost)
                    ((DialogFragment) fragment).dismissAllowingStateLoss();
                dismissAllDialogs(fragment.getChildFragmentManager());
            }
        }
    }

    public void updateVoicemailCount() {
        AppLogger.debug("HomeScreenActivity", "update vm count");
        updateBadge();
        updateHamburgerIcon();
    }

    public void refreshVoicemailCount() {
        AppLogger.debug("HomeScreenActivity", "update vm count");
        updateBadge();
        updateHamburgerIcon();
    }

    /**
     * The VoIP item is checked only when VoIP is enabled and the outgoing call option equals 3. If
     * the adapter or the entry is missing, nothing changes.
     */
    public void refreshVoipOption() {
        if (mAdapter != null) {
            MenuEntry mVoipOption = mAdapter.getItemById(getResources().getInteger(R.integer.menu_use_voip));
            if (mVoipOption != null) {
                boolean mState = false;
                if (AppSession.getInstance().isVoipEnabled()) {
                    mState = CallSettings.getInstance().getOutgoingCallOption() == 3;
                }
                AppLogger.debug("HomeScreenActivity","Outgoing Call Option :"+mState);
                mVoipOption.setChecked(mState);
                updateBadge();
            }

        }
    }
}
