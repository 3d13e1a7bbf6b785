/*
 * Starts HomeScreenActivity through view links, custom actions and launch-type extras, both as the
 * launching intent and as a later intent delivered to the running screen. Each test then checks
 * which fragment, title, dialog or web page shows, and which calls the stub recorded. start builds
 * and signs in the activity and keeps its controller, so deliver only works after start has run.
 * dialled and awaitCall share the static counter seen: awaitCall waits until a new call is both
 * recorded and current, and dialled then returns only the calls past seen and advances it. Each
 * test resets the session and stores a password first, and tearDown ends any call so the next test
 * begins without one.
 */
package org.belrito.iris.activity;

import static org.belrito.iris.activity.HomeScreenSessionTest.launch;
import static org.belrito.iris.activity.HomeScreenSessionTest.storeSession;
import static org.belrito.iris.activity.HomeScreenSessionTest.stub;
import static org.belrito.iris.activity.NavigationTest.content;
import static org.belrito.iris.activity.NavigationTest.idle;
import static org.belrito.iris.activity.NavigationTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.belrito.android.xsilibrary.model.XsiContact;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.conversation.ConversationControllerTest;
import org.belrito.iris.fragments.CallLogFragment;
import org.belrito.iris.fragments.CallSettingsFragment;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.ContactsFragment3;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.GroupChatFragment;
import org.belrito.iris.fragments.HubCallSettingsFragment;
import org.belrito.iris.fragments.PhoneNumberFragment;
import org.belrito.iris.session.AppSession;
import org.belrito.iris.voicemail.VoicemailFragment;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Links and intents from other apps, notifications and the system, cold and while the app runs. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenDeepLinkTest {

    /**
     * Set by every call to start, so a second start in the same test replaces it; deliver and the
     * lifecycle steps drive whichever activity was built last.
     */
    private ActivityController<HomeScreenActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The reset comes before storeSession so the stored password lands in a fresh session.
        HomeScreenSessionTest.reset();
        storeSession("secret");
        // seen is static and outlives a test, so it is zeroed here or dialled would skip the first
        // calls of the next test.
        seen = 0;
    }

    @After
    public void tearDown() {
        // Started screens are destroyed before the stub stops, and the current call is ended last
        // so no call carries over to the next test.
        HomeScreenBackgroundJobsTest.destroyStarted();
        stub.stop();
        AppSession.getInstance().endCall();
    }

    /** Starts the app with the intent and lets it sign in. */
    private HomeScreenActivity start(Intent intent) throws Exception {
        // setup() runs create, start and resume; launch then lets the sign-in finish, and idle
        // drains queued work before the activity is returned.
        controller = Robolectric.buildActivity(HomeScreenActivity.class, intent).setup();
        HomeScreenActivity activity = launch(controller);
        idle(activity);
        return activity;
    }

    /** Delivers the intent to the running screen as the system does: pause, new intent, resume. */
    private void deliver(Intent intent) throws Exception {
        // The controller is paused before newIntent and resumed after it, so onNewIntent arrives
        // while the screen is paused.
        controller.pause();
        controller.newIntent(intent);
        controller.resume();
        idle(controller.get());
    }

    private static Intent view(String link) {
        // The BROWSABLE category makes the intent match the way a browser or another app opens the
        // link, which the resolveActivity check relies on.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /**
     * The intent has no action, so the screen is chosen only by the launch-type extra; the
     * recipients are copied into an ArrayList because putStringArrayListExtra takes that type.
     */
    private static Intent link(String type, String... recipients) {
        return new Intent().putExtra("launch-type", type)
                .putStringArrayListExtra("recipients", new ArrayList<>(Arrays.asList(recipients)));
    }

    /** The numbers of the calls the app placed at the stand-in since the last look. */
    private static List<String> dialled() throws Exception {
        List<String> numbers = new ArrayList<>();
        // The data object's monitor is held while reading, so the loop runs serialized with any
        // other code that locks the same object.
        synchronized (stub.data()) {
            JSONArray placed = stub.data().getJSONObject("calls").getJSONArray("placed");
            // The loop starts at seen and leaves seen at the array's length. With three entries
            // and seen at 2, only the third number is returned. Normalizing strips formatting, so
            // "+44 20 7946 0000" compares as "+442079460000".
            for (; seen < placed.length(); seen++) {
                numbers.add(PhoneNumberUtils.normalizeNumber(placed.getJSONObject(seen).getString("number")));
            }
        }
        // An empty list means no call was placed since the last look.
        return numbers;
    }

    /**
     * Static because dialled and awaitCall are static helpers; setUp zeroes it.
     */
    private static int seen;

    /** Waits until the stand-in has placed the next call and the app has its answer: the call is the current one. */
    private static void awaitCall(HomeScreenActivity activity) throws Exception {
        // The array is fetched once, and the condition reads its length on every poll. With seen
        // at 2, it waits for a third entry and a current call whose id is "call3".
        JSONArray placed = stub.data().getJSONObject("calls").getJSONArray("placed");
        idle(activity, () -> placed.length() > seen && AppSession.getInstance().getCurrentCall() != null
                && AppSession.getInstance().getCurrentCall().getCallId().equals("call" + placed.length()));
    }

    @Test
    public void linkFromAnotherAppOpensItsScreenColdAndWhileRunning() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The manifest must route the connectmobile scheme to this activity, or the links below
        // would never reach it.
        assertEquals(HomeScreenActivity.class.getName(), context.getPackageManager()
                .resolveActivity(view("connectmobile://callroom"), 0).activityInfo.name);
        // At a cold start the link waits for the sign-in: the user's room is known then.
        HomeScreenActivity activity = start(view("connectmobile://callroom"));
        awaitCall(activity);
        assertEquals(Arrays.asList("+15550109000"), dialled());

        // From here on each link reaches the running activity through onNewIntent rather than a
        // fresh start.
        deliver(view("connectmobile://directory"));
        assertTrue(content(activity) instanceof ContactsFragment3);
        // An unknown host changes nothing, so the directory stays on screen.
        deliver(view("connectmobile://nowhere"));
        assertTrue(content(activity) instanceof ContactsFragment3);
        // The URI has no "//", so it parses without a host; the screen must neither change nor
        // finish.
        deliver(view("connectmobile:directory"));
        assertTrue(content(activity) instanceof ContactsFragment3 && !activity.isFinishing());
        deliver(view("connectmobile://callsettings"));
        assertTrue(content(activity) instanceof HubCallSettingsFragment);
        deliver(view("connectmobile://weblink?ref=team"));
        // The web link's page is hosted in the fragment under GroupChatFragment's tag, and its web
        // view loads asynchronously, so the next line polls for the first loaded URL.
        Fragment link = activity.getSupportFragmentManager().findFragmentByTag(GroupChatFragment.TAG);
        idle(activity, () -> shadowOf(HomeScreenWebTest.webView(link)).getLastLoadedUrl() != null);
        assertEquals(stub.url() + "web/help?name=Alice", shadowOf(HomeScreenWebTest.webView(link)).getLastLoadedUrl());
        // The close link removes that fragment again.
        deliver(view("connectmobile://close"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(GroupChatFragment.TAG));
        deliver(view("connectmobile://messages"));
        // The messages link leaves no fragment in the content frame.
        assertNull(content(activity));
    }

    private static String shown(HomeScreenActivity activity) {
        // Assumes the content fragment's root view is a TextView, as it is for the menu screens
        // these tests open.
        return ((TextView) content(activity).getView()).getText().toString();
    }

    @Test
    public void menuLinksOpenScreensShowingTheirTitleAndData() throws Exception {
        // Turns on phoneNumberEnabled, which makes the start show a number prompt, and sets
        // linkBean's type to "list", which makes the weblink link show a list titled "Support
        // links" instead of loading a page.
        stub.data().getJSONObject("config").put("phoneNumberEnabled", true).getJSONObject("linkBean").put("type", "list");
        HomeScreenActivity activity = start(view("connectmobile://favorites"));
        assertEquals("Favorites", shown(activity));
        // The number typed into the start's prompt is the one the location screen is for.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(prompt).getView()).setText("+441234567899");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The location screen shows its title followed by the number entered at the prompt.
        deliver(view("connectmobile://location"));
        assertEquals("Add location\n+441234567899", shown(activity));
        deliver(view("connectmobile://groups"));
        assertEquals("Groups", shown(activity));
        deliver(view("connectmobile://weblink"));
        assertEquals("Support links", shown(activity));
        deliver(view("connectmobile://profile"));
        assertEquals("My profile\nalice@example.com\nAlice Example", shown(activity));
    }

    @Test
    public void screensThatIntentsOpenColdAndWhileRunningShowTheirTitles() throws Exception {
        // A cold start with a custom action selects the call history screen before any intent is
        // delivered.
        HomeScreenActivity activity = start(new Intent("action_missed_calls"));
        assertEquals("Call history", NavigationTest.title(activity));
        // Each pair is an intent and the title expected after delivering it, applied in order so
        // every screen is also left for the next one.
        Object[][] intents = {{view("connectmobile://location"), "Add location"}, {new Intent("notification_settings"), "Call settings"},
                {new Intent("action_voicemail"), "Voicemail"}, {view("connectmobile://directory"), "Directory"},
                {new Intent("action_missed_calls"), "Call history"}};
        for (Object[] intent : intents) {
            deliver((Intent) intent[0]);
            assertEquals(intent[1], NavigationTest.title(activity));
        }
    }

    @Test
    public void theContentToolbarsOpenSearchOutlivesBackLeavingAndAnIntent() throws Exception {
        // ACTION_MAIN carries no link, so only the normal home screen opens.
        HomeScreenActivity activity = start(new Intent(Intent.ACTION_MAIN));
        search(activity, "Directory");
        NavigationTest.back(activity); // closes the search and the Directory with it
        idle(activity);
        assertNull(content(activity));
        search(activity, "My profile");
        // A full stop/start cycle with the search still open must not stop the later intent from
        // changing the screen.
        controller.pause().stop().start().resume();
        idle(activity);
        deliver(new Intent("action_missed_calls"));
        assertEquals("Call history", NavigationTest.title(activity));
    }

    @Test
    public void myProfileAndAddLocationOpenOverTheDirectorysOpenSearch() throws Exception {
        // A screen opened from the menu or by a link must replace the Directory even while its
        // search is expanded.
        HomeScreenActivity activity = start(new Intent(Intent.ACTION_MAIN));
        search(activity, "Directory");
        NavigationTest.tap(activity, "My profile");
        assertEquals("My profile", NavigationTest.title(activity));
        search(activity, "Directory");
        deliver(view("connectmobile://location"));
        assertEquals("Add location", NavigationTest.title(activity));
    }

    /** Opens the screen from the side menu, then its toolbar's search, and types in it. */
    private static void search(HomeScreenActivity activity, String screen) throws Exception {
        // tap opens the screen from the side menu; clicking the toolbar's search item expands the
        // SearchView before the query is set.
        NavigationTest.tap(activity, screen);
        Toolbar toolbar = activity.findViewById(R.id.content_tool_bar);
        toolbar.findViewById(R.id.action_search).performClick();
        idle(activity);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("bo", false);
        idle(activity);
    }

    @Test
    public void webLinkAtAColdStartOpensOnceSignedIn() throws Exception {
        // browsed gives the URL the web view loaded. It is also the failure message, and only its
        // prefix is compared because the t parameter is not fixed.
        String page = HomeScreenWebTest.browsed(start(view("connectmobile://weblink?ref=helpdesk")));
        assertTrue(page, page.startsWith(stub.url() + "web/help?user=alice%40example.com&t="));
    }

    @Test
    public void callingIntentsAtAColdStartRunAfterSignIn() throws Exception {
        // callingNumber on the voice-call action is dialled only after the sign-in has finished.
        HomeScreenActivity activity = start(new Intent("action_voice_call").putExtra("callingNumber", "+442079460003"));
        awaitCall(activity);
        assertEquals(Arrays.asList("+442079460003"), dialled());
        // A second start in the same test builds a new activity; the missed-calls action then
        // opens CallsFragment.
        assertTrue(content(start(new Intent("action_missed_calls"))) instanceof CallsFragment);
    }

    @Test
    public void numberContactAndRoomLinksCallAndTheProgressGoes() throws Exception {
        // With launch-action "call" the number is dialled once signed in, and the spaces are gone
        // in the normalized result.
        HomeScreenActivity activity = start(link("number", "+44 20 7946 0000").putExtra("launch-action", "call"));
        awaitCall(activity);
        assertEquals(Arrays.asList("+442079460000"), dialled());
        // A contact link is looked up in the directory first, and the number found there is
        // dialled.
        deliver(link("contact", "bob@example.com"));
        awaitCall(activity);
        assertEquals(Arrays.asList("+442079460001"), dialled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The lookup's progress had no message: its text was hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.progressMessage).getVisibility());
        // A room link dials the room's number.
        deliver(link("room", "room-42"));
        awaitCall(activity);
        assertEquals(Arrays.asList("+442079460999"), dialled());
        // Not in the directory: no call.
        deliver(link("contact", "nobody@example.com"));
        // The lookup's progress dialog closes even though no call follows, and the test waits for
        // that before checking.
        idle(activity, () -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialled().isEmpty());
        // One the phone's contacts hold is called at their number for it, once the room's call has ended.
        HomeScreenCallsTest.hangUp("call3");
        idle(activity, () -> !activity.findViewById(R.id.call_progress_bar).isShown());
        // Registers the test contacts provider, so the phone's contacts can answer the lookup that
        // the directory could not.
        Robolectric.setupContentProvider(ConversationControllerTest.Contacts.class, ContactsContract.AUTHORITY);
        deliver(link("contact", "nobody@example.com"));
        awaitCall(activity);
        assertEquals(Arrays.asList("+442079460077"), dialled());
    }

    @Test
    public void numberLinkDuringACallShowsTheCallMenuAndTheDialPadRowIsOff() throws Exception {
        // A number link without launch-action still dials.
        HomeScreenActivity activity = start(link("number", "+442079460000"));
        awaitCall(activity);
        assertEquals(Arrays.asList("+442079460000"), dialled());
        // A second number link during the call places no call and shows a menu instead.
        deliver(link("number", "+442079460001"));
        assertTrue(dialled().isEmpty());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item at index 1 of that menu reads as the voice-call string.
        assertEquals(activity.getString(R.string.voice_call), menu.getListView().getAdapter().getItem(1).toString());
        menu.dismiss();
        // The Dial pad row in the side menu is disabled while the call is on.
        assertFalse(row(activity, "Dial pad").isEnabled());
    }

    @Test
    public void messageLinkOpensANewChatWithItsRecipientsWhileMessagingIsOn() throws Exception {
        // The groupchat type, the message action and a thread id together ask for a new chat with
        // both recipients.
        Intent message = link("groupchat", "bo@example.org", "ann@example.org")
                .putExtra("launch-action", "message").putExtra("threadId", "t3");
        HomeScreenActivity activity = start(message);
        // The chat opens in the content frame as a CallLogFragment, and its arguments carry the
        // chat type and the member list.
        idle(activity, () -> content(activity) instanceof CallLogFragment);
        Fragment chat = content(activity);
        assertEquals(4, chat.getArguments().getInt("chat_type"));
        assertEquals("bo@example.org", ((XsiContact) ((List<?>) chat.getArguments().getSerializable("members")).get(0)).getUserId());

        // Stops the stub, resets and stores the session again, so the same intent can be replayed
        // with messaging turned off.
        stub.stop();
        HomeScreenSessionTest.reset();
        storeSession("secret");
        stub.data().getJSONObject("config").put("messagingEnabled", false);
        // With messagingEnabled false the same link opens nothing in the content frame.
        assertNull(content(start(message)));
    }

    @Test
    public void launchActionAloneIsRunByTheSession() throws Exception {
        // Carries launch-action and recipients but no launch-type, and the number is still
        // dialled.
        HomeScreenActivity activity = start(new Intent().putExtra("launch-action", "call")
                .putStringArrayListExtra("recipients", new ArrayList<>(Arrays.asList("+442079460002"))));
        awaitCall(activity);
        assertEquals(Arrays.asList("+442079460002"), dialled());
    }

    @Test
    public void numberLinkWithDialPadPreviewOpensTheDialPadPrefilled() throws Exception {
        // With previewUrlSchemeNumberToDialInDialPad on, a number link fills the dial pad instead
        // of calling.
        stub.data().getJSONObject("config").put("previewUrlSchemeNumberToDialInDialPad", true);
        HomeScreenActivity activity = start(link("number", "+442079460000").putExtra("launch-action", "call"));
        Fragment pad = activity.getSupportFragmentManager().findFragmentByTag(DialPadFragment.TAG);
        // compare tolerates formatting differences between the number passed and the one stored;
        // AUTO_DIAL false and the empty dialled list show no call was placed.
        assertTrue(PhoneNumberUtils.compare("+442079460000", pad.getArguments().getString("NUMBER_TO_DIAL")));
        assertFalse(pad.getArguments().getBoolean("AUTO_DIAL"));
        assertTrue(dialled().isEmpty());
    }

    @Test
    public void offlineTheLinkWaitsForTheSignIn() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The active network is saved first so the same one can be restored, then cleared so the
        // start runs offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        HomeScreenActivity offline = start(link("number", "+442079460000").putExtra("launch-action", "call"));
        // Offline, the screen stays open and the link waits instead of dialling.
        assertFalse(offline.isFinishing());
        assertTrue(dialled().isEmpty());
        // Back online, the sign-in runs and the link's call follows it.
        shadowOf(cm).setActiveNetworkInfo(network);
        // The connectivity broadcast is what starts the pending sign-in, and the link's call
        // follows it.
        offline.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitCall(offline);
        assertEquals(Arrays.asList("+442079460000"), dialled());
    }

    @Test
    public void settingsIntentsOpenCallSettingsOnceAndVoicemailNeedsItEnabled() throws Exception {
        // Removing services leaves no voicemail service in the configuration.
        stub.data().getJSONObject("config").remove("services");
        HomeScreenActivity activity = start(new Intent("notification_settings"));
        assertTrue(content(activity) instanceof CallSettingsFragment);
        // The back-stack count is taken here so the next step can show that the widget settings
        // action pushes no second settings entry.
        int entries = activity.getSupportFragmentManager().getBackStackEntryCount();
        deliver(new Intent("widget_settings"));
        assertEquals(entries, activity.getSupportFragmentManager().getBackStackEntryCount());
        // Without the voicemail service, the voicemail action leaves call settings on screen.
        deliver(new Intent("action_voicemail"));
        assertTrue(content(activity) instanceof CallSettingsFragment);

        stub.stop();
        HomeScreenSessionTest.reset();
        storeSession("secret");
        // A fresh session whose configuration lists a visible voicemail service makes the same
        // action open VoicemailFragment.
        JSONObject service = new JSONObject().put("name", "voicemail").put("visible", true);
        stub.data().getJSONObject("config").put("services", new JSONArray().put(service));
        assertTrue(content(start(new Intent("action_voicemail"))) instanceof VoicemailFragment);
    }

    @Test
    public void loginLaunchRunsPhoneNumberOrAutoConfigSetupBeforeTheLink() throws Exception {
        // launch_login with launch_bwks "phone_number" shows the phone number setup, and the
        // link's call still follows the sign-in.
        HomeScreenActivity phone = start(link("number", "+442079460004").putExtra("launch_login", true)
                .putExtra("launch_bwks", "phone_number"));
        assertTrue(phone.getSupportFragmentManager().findFragmentByTag("PhoneNumberFragment") != null);
        awaitCall(phone);
        assertEquals(Arrays.asList("+442079460004"), dialled());

        stub.stop();
        HomeScreenSessionTest.reset();
        storeSession("secret");
        // With "auto_config_bwks_number" the automatic configuration setup opens, marked as shown
        // at login.
        HomeScreenActivity auto = start(new Intent().putExtra("launch_login", true)
                .putExtra("launch_bwks", "auto_config_bwks_number"));
        Fragment setup = auto.getSupportFragmentManager().findFragmentByTag("AutoConfigBwkSFragment");
        assertTrue(setup.getArguments().getBoolean("onLogin"));
        assertEquals("Automatic configuration", ((TextView) setup.getView()).getText().toString());
    }
}
