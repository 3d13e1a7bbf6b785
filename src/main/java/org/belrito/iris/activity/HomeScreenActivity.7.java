package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.logging.AppLogger;
import com.belrito.android.common.activity.ActivityHost;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.redcentric.connect_mobile.R;

import java.util.ArrayList;

import org.belrito.iris.adapters.ContactListAdapter;
import org.belrito.iris.conversation.ConversationController;
import org.belrito.iris.datamodel.Conversation2;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.GroupData;
import org.belrito.iris.listeners.NavigationListener;
import org.belrito.iris.fragments.AddLocationFragment;
import org.belrito.iris.fragments.AnywhereDetailFragment;
import org.belrito.iris.fragments.AnywhereFragment;
import org.belrito.iris.fragments.AnywhereListFragment;
import org.belrito.iris.fragments.AutoConfigBwksFragment;
import org.belrito.iris.fragments.CallForwardRingFragment;
import org.belrito.iris.fragments.CallForwardSettingsFragment;
import org.belrito.iris.fragments.CallFromFragment;
import org.belrito.iris.fragments.CallSettingsFragment;
import org.belrito.iris.fragments.ContactListFragment;
import org.belrito.iris.fragments.DialingServiceFragment;
import org.belrito.iris.fragments.GroupMemberFragment;
import org.belrito.iris.fragments.HubCallSettingsFragment;
import org.belrito.iris.fragments.HubFragment;
import org.belrito.iris.fragments.MeetingFragment;
import org.belrito.iris.fragments.PhoneNumberFragment;
import org.belrito.iris.fragments.SearchResultsFragment;
import org.belrito.iris.managers.DataRestrictionHelper;
import org.belrito.iris.managers.PresenceFormatter;
import org.belrito.iris.managers.ServiceManager;
import org.belrito.iris.managers.UserSession;
import org.belrito.iris.util.Preferences;
import org.belrito.iris.util.AppUtils;

/**
 * Home screen host. Most show* methods swap a new fragment into content_frame and push it onto the
 * back stack under its tag, so Back returns to the previous screen. Passing a null FragmentManager
 * means the activity's support manager is used.
 */
public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener,
		View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener, ActivityHost,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
	    ContactListAdapter.Listener, NavigationListener {

	private RelativeLayout headerLayout;
	private Toolbar toolbar;
	private ContactListAdapter listAdapter;
	private Dialog dialog;
	private GoogleApiClient googleApiClient;
	MenuItem menuItem;

	private String pendingText;
	private View rootView;
	private long lastResumeTime = 0L;

	public void openGroupMember(FragmentManager fragmentManager, GroupData groupData) {
		AppLogger.e("HomeScreenActivity", "Launching Group Member from group data");

		GroupMemberFragment groupMember = new GroupMemberFragment();
		groupMember.setGroup(groupData);
		FragmentTransaction transaction;

		// Slide animations are set only when the support manager is used. A caller-supplied
		// manager gets a plain replace here, unlike the other show* methods.
		if (fragmentManager == null) {
			transaction = getSupportFragmentManager().beginTransaction();
			transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		} else {
			transaction = fragmentManager.beginTransaction();
		}
		transaction.replace(R.id.content_frame, groupMember, GroupMemberFragment.TAG);
		transaction.addToBackStack(GroupMemberFragment.TAG);
		// commitAllowingStateLoss lets these navigations run after onSaveInstanceState. If the
		// activity is then recreated, the transaction can be lost, but nothing throws.
		transaction.commitAllowingStateLoss();
	}

	public void openGroupMemberList(ArrayList<Contact2> memberList, FragmentManager fragmentManager) {
		AppLogger.e("HomeScreenActivity", "Launching Group Member from Member List");

		GroupMemberFragment groupMember = new GroupMemberFragment();
		groupMember.setMembers(memberList);
		FragmentTransaction transaction;

		if (fragmentManager == null) {
			transaction = getSupportFragmentManager().beginTransaction();
		} else {
			transaction = fragmentManager.beginTransaction();
		}

		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		transaction.replace(R.id.content_frame, groupMember, GroupMemberFragment.TAG);
		transaction.addToBackStack(GroupMemberFragment.TAG);
		transaction.commitAllowingStateLoss();
	}

	public void showHub(FragmentManager fragmentManager) {
		AppLogger.e("HomeScreenActivity", "Launching Hub Screen");

		HubFragment hub = new HubFragment();
		FragmentTransaction transaction;

		if (fragmentManager == null) {
			transaction = getSupportFragmentManager().beginTransaction();
		} else {
			transaction = fragmentManager.beginTransaction();
		}

		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		transaction.replace(R.id.content_frame, hub, HubFragment.TAG);
		transaction.addToBackStack(HubFragment.TAG);
		transaction.commitAllowingStateLoss();
	}

	public void showScfNotification(FragmentManager fragmentManager) {
		AppLogger.e("HomeScreenActivity", "Launching SCF Notification Screen");

		ConversationController.getInstance().showFragment("", fragmentManager);
	}

	public void showDialingService(FragmentManager fragmentManager) {
		AppLogger.e("HomeScreenActivity", "Launching Dialing Service Screen");

		DialingServiceFragment dialingService = new DialingServiceFragment();
		FragmentTransaction transaction;

		if (fragmentManager == null) {
			transaction = getSupportFragmentManager().beginTransaction();
		} else {
			transaction = fragmentManager.beginTransaction();
		}

		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		transaction.replace(R.id.content_frame, dialingService, DialingServiceFragment.TAG);
		transaction.addToBackStack(DialingServiceFragment.TAG);
		transaction.commitAllowingStateLoss();
	}

	public void showMeeting(FragmentManager fragmentManager) {
		AppLogger.e("HomeScreenActivity", "Launching Meeting Screen");

		MeetingFragment meeting = new MeetingFragment();
		FragmentTransaction transaction;

		if (fragmentManager == null) {
			transaction = getSupportFragmentManager().beginTransaction();
		} else {
			transaction = fragmentManager.beginTransaction();
		}

		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		transaction.replace(R.id.content_frame, meeting, MeetingFragment.TAG);
		transaction.addToBackStack(MeetingFragment.TAG);
		transaction.commitAllowingStateLoss();
	}

	public void showCallFrom(FragmentManager fragmentManager) {
		AppLogger.e("HomeScreenActivity", "Launching CallFrom Screen");

		CallFromFragment callFrom = new CallFromFragment();
		FragmentTransaction transaction;

		if (fragmentManager == null) {
			transaction = getSupportFragmentManager().beginTransaction();
		} else {
			transaction = fragmentManager.beginTransaction();
		}
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		// This tag is a literal, not a TAG constant. Any lookup or popBackStack for this screen
		// must use exactly "CallFromFragment".
		transaction.replace(R.id.content_frame, callFrom, "CallFromFragment");
		transaction.addToBackStack("CallFromFragment");
		transaction.commitAllowingStateLoss();
	}

	public void showAnyWhere(FragmentManager fragmentManager) {
		AppLogger.e("HomeScreenActivity", "Launching AnyWhere Screen");

		AnywhereFragment anyWhere = new AnywhereFragment();
		FragmentTransaction transaction;

		if (fragmentManager == null) {
			transaction = getSupportFragmentManager().beginTransaction();
		} else {
			transaction = fragmentManager.beginTransaction();
		}
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		transaction.replace(R.id.content_frame, anyWhere, AnywhereFragment.TAG);
		transaction.addToBackStack(AnywhereFragment.TAG);
		transaction.commitAllowingStateLoss();
	}

	public void showAnyWhereDefault() {
		Bundle args = new Bundle();

		// On tablets the detail screen is routed through showInContainer with fragmentId 2005. On
		// phones it is pushed directly with empty arguments.
		if (getResources().getBoolean(R.bool.isTablet)) {
			args.putInt("fragmentId", 2005);
			showInContainer(args);
		} else {
			showAnyWhereFragment(args, null);
		}
	}

	public void showAnyWhereFragment(Bundle args, FragmentManager fragmentManager) {
		AppLogger.e("HomeScreenActivity", "Launching AnyWhere Screen");
		FragmentTransaction transaction;

		// The null manager is replaced with the support manager so that the findFragmentByTag
		// below searches the same manager the transaction commits to.
		if (fragmentManager == null) {
			fragmentManager = getSupportFragmentManager();
			transaction = getSupportFragmentManager().beginTransaction();
		} else {
			transaction = fragmentManager.beginTransaction();
		}

		AnywhereDetailFragment anyWhereFragment = (AnywhereDetailFragment)fragmentManager.findFragmentByTag(AnywhereDetailFragment.TAG);

		// Reuse an existing instance; only a new one goes onto the back stack
		if (anyWhereFragment == null) {
			anyWhereFragment = new AnywhereDetailFragment();
			// Arguments reach only a new instance. A reused instance keeps the arguments it was
			// first created with, and its replace is not added to the back stack again.
			anyWhereFragment.setArguments(args);
			transaction.addToBackStack(AnywhereDetailFragment.TAG);
		}

		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		transaction.replace(R.id.content_frame, anyWhereFragment, AnywhereDetailFragment.TAG);
		transaction.commitAllowingStateLoss();
	}

	public void showAnyWhereList (FragmentManager fragmentManager) {
		AppLogger.e("HomeScreenActivity", "Launching AnyWhere Screen");

		AnywhereListFragment anyWhereFragment = new AnywhereListFragment();
		FragmentTransaction transaction;

		if (fragmentManager == null) {
			transaction = getSupportFragmentManager().beginTransaction();
		} else {
			transaction = fragmentManager.beginTransaction();
		}
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		transaction.replace(R.id.content_frame, anyWhereFragment, AnywhereListFragment.TAG);
		transaction.addToBackStack(AnywhereListFragment.TAG);
		transaction.commitAllowingStateLoss();
	}

	public void showContactsFragment(FragmentManager fragmentManager) {
		ContactListFragment contactList = new ContactListFragment();
		FragmentTransaction transaction;

		if (fragmentManager == null) {
			transaction = getSupportFragmentManager().beginTransaction();
		} else {
			transaction = fragmentManager.beginTransaction();
		}

		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		transaction.replace(R.id.content_frame, contactList, ContactListFragment.TAG);
		transaction.addToBackStack(ContactListFragment.TAG);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * args may be null. The fragment then starts with no arguments.
	 */
	public void showCallSettings(Bundle args, FragmentManager fragmentManager) {
		CallSettingsFragment callSettings = new CallSettingsFragment();
		callSettings.setArguments(args);
		FragmentTransaction transaction;

		if (fragmentManager == null) {
			transaction = getSupportFragmentManager().beginTransaction();
		} else {
			transaction = fragmentManager.beginTransaction();
		}

		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		transaction.replace(R.id.content_frame, callSettings, CallSettingsFragment.TAG);
		transaction.addToBackStack(CallSettingsFragment.TAG);
		transaction.commitAllowingStateLoss();
	}

	public void showCallForwardSettings(int callForwardId, FragmentManager fragmentManager) {
		AppLogger.e("HomeScreenActivity", "Launching Call Forward Settings Screen");

		CallForwardSettingsFragment callForwardSettings = new CallForwardSettingsFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("call_fwd_id", callForwardId);
		callForwardSettings.setArguments(bundle);
		FragmentTransaction transaction;

		if (fragmentManager == null) {
			transaction = getSupportFragmentManager().beginTransaction();
		} else {
			transaction = fragmentManager.beginTransaction();
		}
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		transaction.replace(R.id.content_frame, callForwardSettings, CallForwardSettingsFragment.TAG);
		transaction.addToBackStack(CallForwardSettingsFragment.TAG);
		// The commit is only scheduled and runs later on the main thread. refreshToolbar therefore
		// runs before the new fragment is attached.
		transaction.commitAllowingStateLoss();
		refreshToolbar();
	}

	public void showCallForwardRing(int callForwardId, FragmentManager fragmentManager) {
		AppLogger.e("HomeScreenActivity", "Launching Call Forward Ring Screen");

		CallForwardRingFragment callForwardRing = new CallForwardRingFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("call_fwd_id", callForwardId);
		callForwardRing.setArguments(bundle);
		FragmentTransaction transaction;

		if (fragmentManager == null) {
			transaction = getSupportFragmentManager().beginTransaction();
		} else {
			transaction = fragmentManager.beginTransaction();
		}

		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		transaction.replace(R.id.content_frame, callForwardRing, CallForwardRingFragment.TAG);
		transaction.addToBackStack(CallForwardRingFragment.TAG);
		transaction.commitAllowingStateLoss();
	}

	public void showAddLocation(String telephoneNumber, FragmentManager fragmentManager) {
		AppLogger.e("HomeScreenActivity", "Launching Add Location Screen");

		AddLocationFragment baseFragment = new AddLocationFragment();
		Bundle args = new Bundle();
		args.putString("telephonenumber", telephoneNumber);
		baseFragment.setArguments(args);
		FragmentTransaction transaction;

		if (fragmentManager == null) {
			transaction = getSupportFragmentManager().beginTransaction();
		} else {
			transaction = fragmentManager.beginTransaction();
		}
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		transaction.replace(R.id.content_frame, baseFragment, AddLocationFragment.TAG);
		transaction.addToBackStack(AddLocationFragment.TAG);
		transaction.commitAllowingStateLoss();
	}

	public void showHubCallSettings(FragmentManager fragmentManager) {
		AppLogger.e("HomeScreenActivity", "Launching CallSettings Fragment");
		HubCallSettingsFragment hubCallSettings = new HubCallSettingsFragment();
		FragmentTransaction transaction;

		if (fragmentManager == null) {
			transaction = getSupportFragmentManager().beginTransaction();
		} else {
			transaction = fragmentManager.beginTransaction();
		}

		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		transaction.replace(R.id.content_frame, hubCallSettings, HubCallSettingsFragment.TAG);
		transaction.addToBackStack(HubCallSettingsFragment.TAG);
		transaction.commitAllowingStateLoss();

	}

	/**
	 * Added with no container, so this fragment has no view in content_frame and is not on the
	 * back stack. It always goes to the support manager under the literal tag
	 * "AutoConfigBwkSFragment".
	 */
	public void showAutoConfigBwks(boolean isLoginOn) {
		AppLogger.e("HomeScreenActivity", "Launching Auto config bwks Screen");

		AutoConfigBwksFragment autoConfig = new AutoConfigBwksFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("onLogin", isLoginOn);
		autoConfig.setArguments(bundle);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Look this fragment up by this exact spelling.
		transaction.add(autoConfig, "AutoConfigBwkSFragment");
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Like showAutoConfigBwks, this adds a container-less fragment to the support manager only,
	 * with no back-stack entry.
	 */
	public void showPhoneNumber() {
		AppLogger.e("HomeScreenActivity", "Launching phone number screen");

		PhoneNumberFragment phoneno = new PhoneNumberFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(phoneno, "PhoneNumberFragment");
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Acts only when no phone number is stored and the user has not skipped the prompt. With a
	 * stored number, neither the prompt nor the update check runs from here.
	 */
	private void checkPhoneNumberSetup() {
		String number = Preferences.getPhoneNumber(null);

		if (TextUtils.isEmpty(number) && !AppUtils.hasSkippedPhoneNumber()) {
			ConfigDetailsBean details = AppUtils.getConfigDetails();
			// A missing config is treated the same as phone entry being disabled, so the update
			// check runs instead.
			if (details != null && details.isPhoneNumberEnabled()) {
				showPhoneNumber();
			} else {
				checkForAppUpdate();
				AppLogger.d("AutomaticUpdateCheck", "From - no phonenumber enabled");
			}
		}
	}

	/**
	 * Login launches consume the launch_bwks extra once. All other launches only check the phone
	 * number setup and never reach handleDeepLink.
	 */
	private void handleLaunchIntent(Bundle savedInstanceState) {
		Intent intent = getIntent();
		Boolean isLoginIntent = intent.getBooleanExtra("launch_login", false);

		if (isLoginIntent) {
			// Skipped on recreation. The extra is also removed so a later pass over the same
			// intent cannot repeat this setup.
			if (savedInstanceState == null && getIntent().hasExtra("launch_bwks")) {
				String launch_bwks = getIntent().getStringExtra("launch_bwks");
				getIntent().removeExtra("launch_bwks");

				if ("auto_config_bwks_number".equals(launch_bwks)) {
					showAutoConfigBwks(true);
				} else if ("phone_number".equals(launch_bwks)) {
					showPhoneNumber();
				} else {
					// Any other launch_bwks value means the number is already registered. The
					// stored number goes into CallSettings before the settings refresh and service
					// initialization run.
					String number = Preferences.getPhoneNumber(null);
					CallSettings.getInstance().setOwnPhoneNumber(number);
					ServiceManager.getInstance().refreshCallSettings();

					DataRestrictionHelper.apply(this);

					AppLogger.d("AutomaticUpdateCheck", "From - login - number already added to bwks");
					ServiceManager.getInstance().initialize();
					checkForAppUpdate();
				}
			}
		} else {
			checkPhoneNumberSetup();
			return;
		}

		handleDeepLink(intent);
	}

	@Override
	public void onConnected(Bundle bundle) {
		AppLogger.e("HomeScreenActivity", "Google API Client On Connected");
		// The client is handed to PresenceFormatter only once connected. Before this callback it
		// has no client from this activity.
		PresenceFormatter.getInstance().setGoogleApiClient(googleApiClient);
	}

	@Override
	public void onConnectionSuspended(int i) {
		AppLogger.e("HomeScreenActivity", "Google API Client On Suspended");
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult result) {
		AppLogger.e("HomeScreenActivity", "Google API Client On Failed");
		// An error dialog must not be shown on a finishing activity.
		if (!isFinishing()) {
			GoogleApiAvailability api = GoogleApiAvailability.getInstance();
			// getErrorDialog returns null when there is no resolution dialog for the code, hence
			// the check. The request code is 0.
			Dialog errorDialog = api.getErrorDialog(this, result.getErrorCode(), 0);

			if (errorDialog != null) {
				errorDialog.show();
			}
		}
	}

	/**
	 * Uses the cached session profile when present. Otherwise it requests one and updates the
	 * sidebar from onProfileResult.
	 */
	public void loadUserProfile() {
		UserProfileData profileData = UserSession.getInstance().getUserProfile();

		if (profileData != null) {
			updateSidebarName(profileData);
		}
		else
		{
			UserSession.getInstance().requestUserProfile(true)
					.b(io.reactivex.h.a_2.b())
					.a(io.reactivex.a.b.a_2.a())
					.a(profileResult -> onProfileResult(profileResult));
		}
	}

	/**
	 * A null result leaves both the session cache and the sidebar unchanged. A non-null result is
	 * cached so later loadUserProfile calls skip the request.
	 */
	private void onProfileResult(AppUtils.ProfileResult profileResult) throws Exception{
		UserProfileData profileData  = (UserProfileData)profileResult.getResult();

		if (profileData != null) {
			UserSession.getInstance().setUserProfile(profileData);
			updateSidebarName(profileData);
		}
	}

	private void updateSidebarName (UserProfileData profileData) {

		if (profileData != null) {
			try {
				// The name is set only when both parts are non-empty. The header is still
				// refreshed either way.
				if (!TextUtils.isEmpty(profileData.getFirstName()) && !TextUtils.isEmpty(profileData.getLastName()) ) {

					if (AppUtils.isEasternNameOrder(profileData.getFirstName(), profileData.getLastName())) {
						// Eastern order joins last and first with no separator. For example, last
						// "Kim" and first "Minsu" give "KimMinsu".
						listAdapter.getProfileHeader().setName(profileData.getLastName() + profileData.getFirstName());
					} else {
						// Western order: first "Ana", last "Silva" gives "Ana Silva" when
						// firstNameFirst is set, else "Silva, Ana".
						if (AppUtils.firstNameFirst)
							listAdapter.getProfileHeader().setName(profileData.getFirstName() + " " + profileData.getLastName());
						else
							listAdapter.getProfileHeader().setName(profileData.getLastName() + ", " + profileData.getFirstName());
					}
				}

				listAdapter.getProfileHeader().refresh(getApplicationContext());
			} catch (Exception ex) {
				AppLogger.error("HomeScreenActivity", ex.getMessage(), ex);
			}
		}
	}

	private void applySearchQuery(String query) {
		// The query is kept in pendingText even if no fragment is found to receive it.
		pendingText = query;
		FragmentManager fragmentManager;
		Fragment contentFragment;

		fragmentManager = getContentFragmentManager();

		// Tries the content manager, then the fallback manager, then the support manager. The
		// first non-null one is searched.
		if (fragmentManager == null) {
			fragmentManager = getFallbackFragmentManager();
		}

		if (fragmentManager == null) {
			fragmentManager = getSupportFragmentManager();
		}

		contentFragment = fragmentManager.findFragmentById(R.id.content_frame);

		if (contentFragment instanceof ContactListFragment) {
			((ContactListFragment)contentFragment).applySearch(query);
		}  else if (contentFragment instanceof SearchResultsFragment) {
			((SearchResultsFragment)contentFragment).applySearch(query);
		} else {
			// The menu frame gets the query only when content_frame holds neither search target.
			Fragment menuFragment = fragmentManager.findFragmentById(R.id.menu_frame);

			if (menuFragment instanceof SearchResultsFragment) {
				((SearchResultsFragment)menuFragment).applySearch(query);
			}
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		applySearchQuery(query);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		FragmentManager fragmentManager;
		Fragment fragment;

		// Every change is applied as a search first. A ContactListFragment then also gets
		// onSearchTextChanged, so it receives both calls for the same text.
		applySearchQuery(newText);
		fragmentManager = getContentFragmentManager();

		// Unlike applySearchQuery, this lookup skips the fallback manager. It can therefore
		// inspect a different manager than the one that received the search.
		if ( fragmentManager == null) {
			fragmentManager = getSupportFragmentManager();
		}
		fragment = fragmentManager.findFragmentById(R.id.content_frame) ;

		if (fragment instanceof ContactListFragment) {
			((ContactListFragment)fragment).onSearchTextChanged(newText);
		}

		// Returning true marks the change as handled by the activity.
		return true;
	}
	public void clearAppData() {
		AppUtils.clearData();
	}

	@Override
	public void onConversationChanged(final Conversation2 conversation) {
		// The update is posted to the UI thread so that callbacks arriving on another thread can
		// touch views.
		runOnUiThread(() -> updateConversation(conversation));
	}
}
