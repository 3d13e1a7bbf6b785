package org.belrito.iris.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.activity.ActivityListener;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.logging.AppLogger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.xsilibrary.model.XsiContact;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.redcentric.connect_mobile.R;
import java.util.ArrayList;
import java.util.Timer;

import org.belrito.iris.adapters.ContactListAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.conversation.ConversationController;
import org.belrito.iris.database.DatabaseHelper;
import org.belrito.iris.datamodel.MenuEntry;
import org.belrito.iris.fragments.AboutFragment;
import org.belrito.iris.fragments.CallForwardFragment;
import org.belrito.iris.fragments.CallSettingsFragment;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.ContactsFragment3;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.FavoritesFragment;
import org.belrito.iris.fragments.GroupsFragment;
import org.belrito.iris.fragments.HubCallSettingsFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.fragments.PersonalAssistantFragment;
import org.belrito.iris.fragments.SupportLinksFragment;
import org.belrito.iris.fragments.UpdatePasswordFragment;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.http.RequestExecutor;
import org.belrito.iris.listeners.NavigationListener;
import org.belrito.iris.managers.CallManager;
import org.belrito.iris.managers.CallSessionProvider;
import org.belrito.iris.managers.ConnectionStateMonitor;
import org.belrito.iris.managers.ContactCacheManager;
import org.belrito.iris.managers.DataSyncManager;
import org.belrito.iris.managers.HubManager;
import org.belrito.iris.managers.MessageCounter;
import org.belrito.iris.managers.MucInviteManager;
import org.belrito.iris.managers.NetworkMonitor;
import org.belrito.iris.managers.NotificationManager2;
import org.belrito.iris.managers.PresenceFormatter;
import org.belrito.iris.managers.UserSession;
import org.belrito.iris.session.AppSession;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.FeatureFlags;
import org.belrito.iris.util.Preferences;
import org.belrito.iris.util.SessionCache;
import org.belrito.iris.voicemail.VoicemailFragment;

public class HomeScreenActivity extends BaseActivity
		implements
			MenuItem.OnMenuItemClickListener,
			View.OnClickListener,
			View.OnLongClickListener,
			SearchView.OnQueryTextListener,
			ActivityListener,
			GoogleApiClient.ConnectionCallbacks,
			GoogleApiClient.OnConnectionFailedListener,
			ContactListAdapter.Listener,
			NavigationListener {
	private String currentTitle = null;
	private Toolbar toolbar;
	MenuItem menuItem;
	private ArrayList<MenuEntry> menuItems;
	private boolean signingOut;
	private ContactListAdapter sidebarAdapter;
	private DrawerLayout drawerLayout;
	private Timer pollTimer;
	private RelativeLayout rootLayout;
	private Status connectionStatus;

	/**
	 * Shows the call history. The back stack is first popped back to the CallsFragment entry. A
	 * null args becomes an empty Bundle so the fragmentId lookup below can read its default of -1.
	 */
	public void showCallsFragment(Bundle args, FragmentManager fragmentMan) {
		popBackStackTo(CallsFragment.TAG);
		closePresenceDialog();
		if (args == null) {
			args = new Bundle();
		}
		//If this is a tablet for non "RECENT_CALLS" feature case without a requested
		//fragment id, show the default fragment for tablet
		if (getTargetType() != DeploymentModel.TargetType.RECENT_CALLS
				&& getResources().getBoolean(R.bool.isTablet)
				&& args.getInt("fragmentId", -1) == -1) {
			args.putInt("fragmentId", 2004);
			showContentFragment(args);
			return;
		}
		if (fragmentMan == null) {
			fragmentMan = getSupportFragmentManager();
		}
		FragmentTransaction fragmentTran = fragmentMan.beginTransaction();
		currentTitle = "Conversation Summary";
		Analytics.getInstance().trackScreen(currentTitle);
		int containerId;
		// The RECENT_CALLS target places the list in menu_frame with no transition. Every other
		// target replaces content_frame with slide animations.
		if (getTargetType() == DeploymentModel.TargetType.RECENT_CALLS) {
			closePresenceDialog();
			fragmentTran.setTransition(FragmentTransaction.TRANSIT_NONE);
			containerId = R.id.menu_frame;
		} else {
			fragmentTran.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
			containerId = R.id.content_frame;
		}
		String tag = CallsFragment.TAG;
		// An existing CallsFragment is reused as it is. The args only reach a newly created
		// fragment, so a reused one keeps the arguments it was first given.
		Fragment fragment = fragmentMan.findFragmentByTag(tag);
		if (fragment == null) {
			AppLogger.d("HomeScreenActivity", "CallsFragment not found");
			fragment = new CallsFragment();
			fragment.setArguments(args);
		} else {
			AppLogger.d("HomeScreenActivity", "CallsFragment found");
		}
		fragmentTran.addToBackStack(tag);
		fragmentTran.replace(containerId, fragment, tag);
		// This commit may run after state has been saved. If so, the transaction can be lost on
		// restore instead of throwing an IllegalStateException.
		fragmentTran.commitAllowingStateLoss();
		invalidateOptionsMenu();
	}

	/**
	 * Opens a side-menu entry by its menuDefinedId. A non-null fragmentMan is used as given. A
	 * null one means the activity's own manager, whose back stack is trimmed first.
	 */
	public void launchMenuOption(int position, int menuDefinedId, FragmentManager fragmentMan, View view) {
		AppLogger.e("HomeScreenActivity", "Launching Support Links fragment");
		FragmentTransaction fragmentTran;
		if (fragmentMan == null) {
			fragmentTran = getSupportFragmentManager().beginTransaction();
			fragmentTran.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
			// Trimming is skipped while ContactsFragment3 is in content_frame. Otherwise the stack
			// is cut down to 1 entry, or 2 in multi-pane. The immediate pop updates the count on
			// every loop.
			if (!(getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ContactsFragment3)) {
				int backstackEntries_cnt1 = 1;
				if (AppUtils.isMultiPane()) {
					backstackEntries_cnt1 = 2;
				}
				while (getSupportFragmentManager().getBackStackEntryCount() > backstackEntries_cnt1) getSupportFragmentManager().popBackStackImmediate();
			}
		} else {
			fragmentTran = fragmentMan.beginTransaction();
		}
		String fragmentTag = null;
		switch (menuDefinedId) {
			// Cases that return early never commit fragmentTran, so the transaction is dropped.
			// Any back stack trimming above has already taken place.
			case 1001:
				AppLogger.e("HomeScreenActivity", "Launching Messages fragment");
				showHome();
				return;
			case 1005:
				AppLogger.e("HomeScreenActivity", "Launching Favories fragment");
				fragmentTran.replace(R.id.content_frame, new FavoritesFragment(), FavoritesFragment.TAG);
				fragmentTag = FavoritesFragment.TAG;
				resetDetailPane();
				break;
			case 1006:
				AppLogger.e("HomeScreenActivity", "Launching Groups fragment");
				fragmentTran.replace(R.id.content_frame, new GroupsFragment(), GroupsFragment.TAG);
				fragmentTag = GroupsFragment.TAG;
				resetDetailPane();
				break;
			case 1007:
				AppLogger.e("HomeScreenActivity", "Launching Directory fragment");
				fragmentTran.replace(R.id.content_frame, new ContactsFragment3(), ContactsFragment3.TAG);
				fragmentTag = ContactsFragment3.TAG;
				resetDetailPane();
				break;
			case 1010:
				AppLogger.e("HomeScreenActivity", "Launching Call History fragment");
				showCallsFragment(null, null);
				resetDetailPane();
				return;
			case 1009:
				AppLogger.e("HomeScreenActivity", "Launching DialPad fragment");
				fragmentTran.replace(R.id.content_frame, new DialPadFragment(), DialPadFragment.TAG);
				fragmentTag = DialPadFragment.TAG;
				resetDetailPane();
				break;
			case 1015:
				AppLogger.e("HomeScreenActivity", "Launching Preferences fragment");
				fragmentTran.replace(R.id.content_frame, new CallSettingsFragment(), CallSettingsFragment.TAG);
				fragmentTag = CallSettingsFragment.TAG;
				resetDetailPane();
				break;
			case 1013:
				AppLogger.e("HomeScreenActivity", "Launching Call Forward fragment");
				CallForwardFragment callForwardFragment = new CallForwardFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("call_fwd_id", 201);
				callForwardFragment.setArguments(bundle);
				fragmentTran.replace(R.id.content_frame, callForwardFragment, CallForwardFragment.TAG);
				fragmentTag = CallForwardFragment.TAG;
				break;
			case 1014:
				AppLogger.e("HomeScreenActivity", "Launching Personal Assistant fragment");
				fragmentTran.replace(R.id.content_frame, new PersonalAssistantFragment(), PersonalAssistantFragment.TAG);
				fragmentTag = PersonalAssistantFragment.TAG;
				break;
			case 1002:
				AppLogger.e("HomeScreenActivity", "Launching Call My Room fragment");
				CallManager manager = CallManager.getInstance();
				if(manager.isVideoCallAvailable()) {
					registerForContextMenu(view);
					openContextMenu(view);
					unregisterForContextMenu(view);
				} else {
					XsiContact xsiMyRoom = CallSessionProvider.getInstance().getMyRoomContact();
					manager.callContact(HomeScreenActivity.this, xsiMyRoom, 1);
				}
				break;
			case 1029:
				AppLogger.e("HomeScreenActivity", "Clicked on call pull option");
				pullCall(false);
				break;
			case 1031:
				showPresenceOptions();
				break;
			case 1032:
				if (drawerLayout.isDrawerOpen(Gravity.START)) drawerLayout.closeDrawer(Gravity.START);
				showMyProfile();
				break;
			case 1021:
				AppLogger.e("HomeScreenActivity", "Clicked on Signout option");
				ConnectionStateMonitor.getInstance().confirmSignOut(this);
				break;
			case 1020:
				AppLogger.e("HomeScreenActivity", "Launching Help WebPage");
				AppUtils.openHelp();
				break;
			// Visual voicemail opens its fragment. Otherwise the voicemail number is dialled, but
			// only if calling is enabled. The detail pane is reset in every case.
			case 1025:
				AppLogger.e("HomeScreenActivity", "Clicked on voice mail option");
				if (AppSession.getInstance().isVisualVoicemailEnabled()) {
					fragmentTran.replace(R.id.content_frame, new VoicemailFragment(), VoicemailFragment.TAG);
					fragmentTag = VoicemailFragment.TAG;
				} else if (AppSession.isCallingEnabled()) {
					String voicemailNumber = AppSession.getInstance().getVoicemailNumber();
					CallManager.getInstance().callNumber(this, voicemailNumber, 1);
				}
				resetDetailPane();
				break;
			case 1017:
				AppLogger.e("HomeScreenActivity", "Launching Update Password fragment");
				showUpdatePasswordFragment();
				break;
			// Only a "direct" link type opens the link for this entry. Here position must be a
			// valid index into menuItems. A target of "main", ignoring case, is shown in the app;
			// any other target goes to loadWebLink. A link with no URL does nothing. Other link
			// types fall through to SupportLinksFragment. With no config details, no fragment is
			// added at all.
			case 1018:
				AppLogger.e("HomeScreenActivity", "Launching Support Links fragment");
				ConfigDetailsBean configDetailsBean = getConfigDetails();
				if (configDetailsBean != null) {
					LinkBean coBrandingBean = configDetailsBean.getLinkBean();
					if (coBrandingBean != null && coBrandingBean.getType().equals("direct")) {
						LinkBean.Link optionsLinkBean = menuItems.get(position).getLink();
						if ((optionsLinkBean != null) && (optionsLinkBean.getUrl() != null)) {
							if (optionsLinkBean.getTarget() != null && optionsLinkBean.getTarget().equalsIgnoreCase("main")) {
								showWebLink(optionsLinkBean);
							} else {
								loadWebLink(optionsLinkBean, true, true);
							}
						}
						return;
					}
					fragmentTran.replace(R.id.content_frame, new SupportLinksFragment(), SupportLinksFragment.TAG);
					fragmentTag = SupportLinksFragment.TAG;
				}
				break;
			case 1019:
				AppLogger.e("HomeScreenActivity", "Launching About fragment");
				AboutFragment aboutFragment = new AboutFragment();
				getFragmentPresenter().show(aboutFragment, AboutFragment.TAG);
				fragmentTag = AboutFragment.TAG;
				break;
			case 1033:
				showJoinCallScreen();
				break;
			case 1034:
				AppLogger.e("HomeScreenActivity", "Launching Call Settings fragment");
				fragmentTran.replace(R.id.content_frame, new HubCallSettingsFragment(), HubCallSettingsFragment.TAG);
				fragmentTag = ContactsFragment3.TAG;
				break;
			default:
				break;
		}
		// Only cases that set fragmentTag get a back stack entry. The commit below still runs for
		// every case that breaks out of the switch, even when nothing was added.
		if (fragmentTag != null) {
			fragmentTran.addToBackStack(fragmentTag);
		}
		//Collapses the search action if currently expanded.
		MenuItem searchItem = menuItem;
		// An expanded search view is collapsed before the new screen is committed.
		if (searchItem != null && searchItem.isActionViewExpanded()) {
			menuItem.collapseActionView();
		}
		fragmentTran.commitAllowingStateLoss();
	}

	public void showUpdatePasswordFragment() {
		UpdatePasswordFragment passwordFragment = new UpdatePasswordFragment();
		getFragmentPresenter().show(passwordFragment, UpdatePasswordFragment.TAG);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.presence_container:
				if (NetworkMonitor.getInstance().isNetworkAvailable(this)) showPresenceOptions();
				break;
			// Both views toggle the sliding panel and open system notifications with request code
			// 10020.
			case R.id.notificationPanel:
			case R.id.more: {
				requestSlidingToggle();
				startActivityForResult(new Intent(this, SystemNotificationsActivity.class), 10020);
				break;
			}
			case R.id.slider_header:
				if (drawerLayout.isDrawerOpen(Gravity.START)) drawerLayout.closeDrawer(Gravity.START);
				showMyProfile();
				break;
			case R.id.cancel:
				requestSlidingToggle();
				break;
			// The sidebar entry closes the drawer instead of toggling, then opens the same screen
			// with the same request code.
			case R.id.sliderNotificationPanel: {
				if (drawerLayout.isDrawerOpen(Gravity.START)) drawerLayout.closeDrawer(Gravity.START);
				startActivityForResult(new Intent(this, SystemNotificationsActivity.class), 10020);
			} break;
			case R.id.call_progress_bar:
				if (AppSession.getInstance().isProgressVisible()) AppSession.getInstance().cancelProgress();
				break;
			// The view is registered only for this one openContextMenu call. It holds no context
			// menu listener afterwards.
			case R.id.shortcut_more_layout: {
				AppLogger.d("HomeScreenActivity", "Onclick of More");
				drawerLayout.closeDrawers();
				// Open context menu
				registerForContextMenu(v);
				openContextMenu(v);
				unregisterForContextMenu(v);
			}
			break;
			case R.id.shortcut_pull_call_layout: {
				drawerLayout.closeDrawers();
				pullCall(false);
			}
			break;
			// With video available, the user picks from a context menu. Otherwise My Room is
			// called directly with the same call type the side menu uses.
			case R.id.callRoomId: {
				drawerLayout.closeDrawers();
				fetchServerData();
				// Open context menu
				CallManager callManager = CallManager.getInstance();
				if(callManager.isVideoCallAvailable()) {
					registerForContextMenu(v);
					openContextMenu(v);
					unregisterForContextMenu(v);
				} else {
					XsiContact xsiMyRoom = CallSessionProvider.getInstance().getMyRoomContact();
					callManager.callContact(HomeScreenActivity.this, xsiMyRoom, 1);
				}
			} break;
			case R.id.joinRoomId: {
				//join call
				drawerLayout.closeDrawers();
				fetchServerData();
				joinRoom();
			} break;
			case R.id.toolbar_cancel:
				setSelectionMode(false);
				break;
			default:
				break;
		}
	}

	/**
	 * Tears down all session state on logout. Every step shares one try block, so the first
	 * exception skips all later steps; it is only logged.
	 */
	public void cleanUpData() {
		AppLogger.d("HomeScreenActivity", "HomeScreenActivity cleanUpData Started");
		try {
			// The sidebar list is emptied and refreshed only when both the adapter and the list
			// exist.
			if (sidebarAdapter != null && menuItems != null) {
				menuItems.clear();
				refreshSidebar();
			}
			MessagingFragment fragment = (MessagingFragment) getSupportFragmentManager().findFragmentByTag(MessagingFragment.TAG);
			if (fragment != null) fragment.onStop();
			// WebView is built and used on the UI thread, so cache clearing is posted there
			// instead of running on the calling thread.
			runOnUiThread(this::clearWebViewCache);
			SessionCache.getInstance().clear();
			clearCookies();
			AppUtils.clearSessionData();
			AppUtils.stopServices(this);
			// The logging-out flag is set before receivers are unregistered and the managers below
			// are reset.
			UserSession.getInstance().setLoggingOut(true);
			unregisterLocalReceiver(gcmReceiver);
			unregisterLocalReceiver(dndReceiver);
			unregisterLocalReceiver(errorReceiver);
			unregisterLocalReceiver(signOutReceiver);
			unregisterGlobalReceiver(networkReceiver);
			RequestExecutor.shutdown();
			CallSessionProvider.getInstance().reset();
			CallManager.getInstance().reset();
			MessageCounter.getInstance().reset();
			DataSyncManager.getInstance().reset();
			NetworkMonitor.getInstance().reset();
			PresenceFormatter.getInstance().reset();
			HubManager.getInstance().reset();
			NotificationManager2.getInstance().reset();
			ApiClient.getInstance().reset();
			DatabaseHelper.getInstance(this).clearAll();
			FeatureFlags.reset();
			ContactCacheManager.getInstance().reset();
			MucInviteManager.releaseInstance();
			IrisApp app = (IrisApp) getApplicationContext();
			app.setLoggedIn(false);
			app.getServiceController().stop();
			app.clearLocalNotifications(); //Cleaning local notifications.
			//Add value to shared preferences to keep track of log-out event
			Preferences.putBoolean("app_loggedout", true);
			RequestExecutor.clearCache();
			CallSettings.clear();
		} catch (Exception e) {
			AppLogger.logException("HomeScreenActivity", e.getMessage(), e);
		}
		AppLogger.d("HomeScreenActivity", "HomeScreenActivity cleanUpData Completed");
	}

	/**
	 * Clears the WebView cache.
	 */
	private void clearWebViewCache() {
		WebView webView = new WebView(this);
		webView.clearCache(true);
	}

	/**
	 * Clears all cookies stored for WebViews.
	 */
	private void clearCookies() {
		try {
			// From API 22 on, removeAllCookies runs asynchronously with no callback, and flush
			// persists the result. Older releases go through CookieSyncManager instead. Any
			// failure is logged and swallowed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				AppLogger.d("HomeScreenActivity", "clear cookies above lollipop");
				CookieManager.getInstance().removeAllCookies(null);
				CookieManager.getInstance().flush();
			} else {
				AppLogger.d("HomeScreenActivity", "clear cookies below lollipop");
				CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(this);
				cookieSyncMngr.startSync();
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();
				cookieManager.removeSessionCookie();
				cookieSyncMngr.stopSync();
				cookieSyncMngr.sync();
			}
		} catch (Exception ex1) {
			AppLogger.logException("HomeScreenActivity", "Error while clearing cookies", ex1);
		}
	}

	/**
	 * Clears the launcher badge by setting its count to 0.
	 */
	private void resetAppBadge() {
		((IrisApp) getApplication()).setBadgeCount(0);
	}

	/**
	 * Returns whether the sign-out operation has been started.
	 */
	public boolean isSignedOut() {
		return signingOut;
	}

	/**
	 * Cancels every notification this app has posted.
	 */
	private void cancelNotifications() {
		android.app.NotificationManager notificationManager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification
		notificationManager.cancelAll();
	}

	/**
	 * Performs user signing out operation.
	 *
	 * @param keepCredentials - when false and the password is not remembered, the stored
	 *                        credential preferences are cleared.
	 */
	public void signOut(boolean keepCredentials) {
		// Set first, so isSignedOut reports true for the rest of the sign-out.
		signingOut = true;
		AppLogger.d("HomeScreenActivity", "Signing out...");
		UserSession.getInstance().setLoginState(1);
		Preferences.remove("landing_page_url");
		Preferences.remove("landing_page_url_params");
		Preferences.clearKey("RECOMENDED_UPDATE_IGNORED");
		cancelNotifications();
		Preferences.putBoolean("autoLogin", false);
		Analytics.getInstance().clearQueue();
		resetAppBadge();
		// clear push notification token on signout
		Preferences.putString("KEY_GCM_TOKEN", null);
		// Credentials survive when the caller keeps them or "remember password" is set; the
		// preference defaults to false. Otherwise both the plain and the secure preference stores
		// are cleared.
		if (!keepCredentials && !Preferences.getBoolean("rememberPwd", false)) {
			//clear unencrypted credential preferences.
			Preferences.getInstance().clearCredentials();
			((IrisApp) getApplicationContext()).getSecurePreferences().clearCredentials();
		}
		if(AppSession.isCallingEnabled()) {
			AppSession.getInstance().resetCallStatus();
		}
		if (AppUtils.isConversationEnabled()) ConversationController.getInstance().reset();
		MucInviteManager.getInstance().stop();
		ApiClient.getInstance().logout(this);
		// The sign-out broadcast goes out before the login screen is shown.
		AppUtils.sendLocalBroadcast(this, "notification_signout");
		AppUtils.showLoginScreen(this, true);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		Intent data = item.getIntent();
		// The number comes from the "callingNumber" extra of the item's intent. A missing intent,
		// a missing extra or an empty value all fall back to calling the My Room contact.
		String callingNumber = null != data && data.hasExtra("callingNumber") ? data.getStringExtra("callingNumber") : null;
		String emailBody;
		switch (item.getItemId()) {
			case R.id.video_call:
				AppLogger.d("HomeScreenActivity", "Establishing video call");
				if(!TextUtils.isEmpty(callingNumber)) {
					CallManager.getInstance().callNumber(this, callingNumber, 2);
				} else {
					XsiContact xsiVideoCall = CallSessionProvider.getInstance().getMyRoomContact();
					CallManager.getInstance().callContact(HomeScreenActivity.this, xsiVideoCall, 2);
				}
				break;
			case R.id.voice_call:
				AppLogger.d("HomeScreenActivity", "Establishing voice call");
				if(!TextUtils.isEmpty(callingNumber)) {
					CallManager.getInstance().callNumber(this, callingNumber, 1);
				} else {
					XsiContact xsiVoiceCall = CallSessionProvider.getInstance().getMyRoomContact();
					CallManager.getInstance().callContact(HomeScreenActivity.this, xsiVoiceCall, 1);
				}
				break;
			case R.id.copyMyRoomInvitation:
				AppLogger.d("HomeScreenActivity", "Onclick of Copy My Room Invitation");
				String copyInvitationLink = MucInviteManager.getInstance().getMyRoomInvitation();
				// An empty invitation or link is reported with a toast instead of copying an empty
				// string.
				if (!TextUtils.isEmpty(copyInvitationLink)) {
					AppUtils.copyToClipboard(this, copyInvitationLink);
				} else {
					Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.copyGuestJoinLink:
				AppLogger.d("HomeScreenActivity", "Onclick of Copy Guest Join Link");
				String guestJoinLink = MucInviteManager.getInstance().getGuestJoinLink();
				if (!TextUtils.isEmpty(guestJoinLink)) {
					AppUtils.copyToClipboard(this, guestJoinLink);
				} else {
					Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.emailMyRoomInvitation:
				AppLogger.d("HomeScreenActivity", "Onclick of Email My Room Invitation");
				emailBody = MucInviteManager.getInstance().getMyRoomInvitation();
				if (!TextUtils.isEmpty(emailBody)) {
					String subjectName = String.format(getString(R.string.myroom_invitation_subject),
							getString(R.string.app_full_name));
					AppUtils.sendEmail(this, subjectName, emailBody, null, null);
				} else {
					Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
		}
		// Every item is reported as handled, unknown ids included.
		return true;
	}

	@Override
	public boolean onLongClick(View v) {
		// Only the two call-room views handle long press. They call My Room with call type 4097;
		// every other view returns false so default handling continues.
		if(v.getId() == R.id.shortcut_call_room_layout || v.getId() == R.id.callRoomId) {
			drawerLayout.closeDrawers();
			XsiContact xsiMyRoom = CallSessionProvider.getInstance().getMyRoomContact();
			CallManager.getInstance().callContact(HomeScreenActivity.this, xsiMyRoom, 4097);
			return true;
		}
		return false;
	}
}
