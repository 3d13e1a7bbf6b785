/*
 * Exercises the home screen's call flows against the server run by HomeScreenSessionTest.stub, and
 * provides static helpers that other test classes reuse. start fills the static controller, which
 * deliver, onCallScreen and content then read, so start must run before any of them. The tests
 * change stub.data() to shape what the server answers, and read its calls.placed array to see what
 * the app asked for. Teardown destroys the screens, stops the server and ends the AppSession call,
 * because that singleton outlives each test.
 */
package org.belrito.iris.activity;

import static org.belrito.iris.activity.HomeScreenSessionTest.settle;
import static org.belrito.iris.activity.HomeScreenSessionTest.stub;
import static org.belrito.iris.activity.NavigationTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.redcentric.connect_mobile.R;

import org.belrito.iris.adapters.ContactListAdapter;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.session.AppSession;
import org.belrito.iris.util.Preferences;
import org.belrito.iris.voicemail.VoicemailFragment;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

/** Calls from the README's start: dial pad, call screen and its pickers, call history, missed calls, voicemail, emergency location. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenCallsTest {

    /**
     * Static so that helpers called from other test classes reach the same screen; each start
     * replaces it.
     */
    static ActivityController<HomeScreenActivity> controller;

    @Before
    public void setUp() throws Exception {
        HomeScreenSessionTest.reset();
    }

    @After
    public void tearDown() {
        HomeScreenBackgroundJobsTest.destroyStarted();
        stub.stop();
        // Without this, isCallInProgress could still be true at the start of the next test.
        AppSession.getInstance().endCall();
    }

    /** The README's start: a stored session, the stand-in server, the launcher intent. */
    static HomeScreenActivity start() throws InterruptedException {
        HomeScreenSessionTest.storeSession("secret");
        controller = Robolectric.buildActivity(HomeScreenActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        return HomeScreenSessionTest.launch(controller);
    }

    static JSONArray placed() {
        // The server's record of calls, one JSONObject per call. Tests read fields such as number,
        // transferredTo and participants from it.
        return stub.data().optJSONObject("calls").optJSONArray("placed");
    }

    static void idle(long millis) throws InterruptedException {
        // Runs main looper work that falls due within that many milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle(() -> true);
    }

    /** Opens the side menu (closed first) as a swipe would; its rows laid out. */
    static ContactListAdapter drawer(HomeScreenActivity activity) throws InterruptedException {
        DrawerLayout drawer = activity.findViewById(R.id.DrawerLayout);
        // Closing first makes every call a fresh open, so the app's per-open fetch runs again even
        // if the drawer was already open.
        drawer.closeDrawer(Gravity.START, false);
        drawer.openDrawer(Gravity.START, false);
        idle(0);
        // Laying out the rows lets callers read the items by id afterwards.
        header(activity);
        return (ContactListAdapter) activity.<RecyclerView>findViewById(R.id.RecyclerView).getAdapter();
    }

    /** The side menu's header (user and presence), its rows laid out. */
    static String header(HomeScreenActivity activity) {
        RecyclerView list = activity.findViewById(R.id.RecyclerView);
        // The height of 9000 is enough to lay out every menu row.
        list.measure(1000, 9000);
        list.layout(0, 0, 1000, 9000);
        return activity.<TextView>findViewById(R.id.slider_header).getText().toString();
    }

    /** An intent as the system delivers it to the running screen. */
    static void deliver(Intent intent) throws InterruptedException {
        // The activity is paused around newIntent, as the system does when it hands an intent to a
        // resumed screen.
        controller.pause().newIntent(intent).resume();
        idle(0);
    }

    static void callTo(String number) throws Exception {
        // Counting before and after proves that exactly one call was recorded at the server.
        int before = placed().length();
        deliver(new Intent("action_voice_call").putExtra("callingNumber", number));
        settle(() -> AppSession.getInstance().getCurrentCall() != null
                && number.equals(AppSession.getInstance().getCurrentCall().getNumber()));
        assertEquals(before + 1, placed().length());
    }

    /** Taps the call screen's button with that text. */
    static void onCallScreen(String text) throws InterruptedException {
        // The call screen is found by the tag "calldialogfragment", and each child is cast to
        // TextView. Every child with matching text is clicked; no match clicks nothing.
        ViewGroup screen = (ViewGroup) controller.get().getSupportFragmentManager().findFragmentByTag("calldialogfragment").getView();
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (text.equals(((TextView) screen.getChildAt(i)).getText().toString())) {
                screen.getChildAt(i).performClick();
            }
        }
        idle(0);
    }

    static Fragment content() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps the list row whose text starts so, once the list shows it. */
    static void tapListRow(String start) throws InterruptedException {
        // rowAt returns -1 until the list shows the row, so the wait comes before the click.
        settle(() -> rowAt(start) >= 0);
        ListView list = (ListView) content().getView();
        shadowOf(list).performItemClick(rowAt(start));
        idle(0);
    }

    static int rowAt(String start) {
        // If there is no content fragment, or its view is not a ListView, the loop never runs and
        // -1 is returned. Rows are matched on the text of their item, first match first.
        ListView list = content() != null && content().getView() instanceof ListView ? (ListView) content().getView() : null;
        for (int i = 0; list != null && i < list.getCount(); i++) {
            if (String.valueOf(list.getItemAtPosition(i)).startsWith(start)) {
                return i;
            }
        }
        return -1;
    }

    /** The far end hangs up: the stand-in ends the call. */
    static void hangUp(String id) throws Exception {
        // Sends a POST to the server's calls endpoint with action=end, authorised with the stored
        // token, or an empty one if none is stored. Anything but 200 fails the test.
        HttpURLConnection far = (HttpURLConnection) new URL(stub.url() + "xsi/calls?action=end&id=" + id).openConnection();
        far.setRequestMethod("POST");
        far.setRequestProperty("Authorization", "Bearer " + Preferences.getString(ApiClient.KEY_TOKEN, ""));
        assertEquals(200, far.getResponseCode());
    }

    @Test
    public void dialPadPlacesTheCallAndItsEndAtTheServerClearsTheBanner() throws Exception {
        HomeScreenActivity activity = start();
        View banner = activity.findViewById(R.id.call_progress_bar);
        tap(activity, "Dial pad");
        ViewGroup pad = (ViewGroup) content().getView();
        // No number typed: the server refuses, nothing is placed.
        pad.getChildAt(1).performClick();
        settle(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_process), ShadowToast.getTextOfLatestToast());

        ((EditText) pad.getChildAt(0)).setText("+15550103000");
        pad.getChildAt(1).performClick();
        settle(() -> AppSession.getInstance().isCallInProgress());
        assertEquals("+15550103000", placed().getJSONObject(0).getString("number"));
        // Back closes the call screen, then the dial pad: the banner shows the call.
        ShadowDialog.getLatestDialog().onBackPressed();
        activity.onBackPressed();
        idle(0);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("On a call with +15550103000",
                ((TextView) activity.findViewById(R.id.callProgressText)).getText().toString());
        // Item 1009 of the side menu is disabled while the call lasts.
        assertFalse(drawer(activity).getItemById(1009).isEnabled());

        // The server's presence and voicemail data change before the hangup, so only the fetch
        // after the call can show them.
        stub.data().getJSONObject("presence").getJSONObject("status").put("alice@example.com", "Back from a call");
        stub.data().getJSONObject("voicemail").getJSONObject("alice").put("count", 3);
        hangUp("call1");
        idle(2000);
        settle(() -> !AppSession.getInstance().isCallInProgress());
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(drawer(activity).getItemById(1009).isEnabled());
        // A second later presence and account state are fetched again.
        idle(1000);
        settle(() -> header(activity).contains("Back from a call")
                && activity.<Toolbar>findViewById(R.id.menu_tool_bar).getNavigationIcon() instanceof LayerDrawable);
        assertTrue(header(activity).contains("Back from a call"));
        assertTrue(activity.<Toolbar>findViewById(R.id.menu_tool_bar).getNavigationIcon() instanceof LayerDrawable);
    }

    @Test
    public void pullCallDialsTheProfilesPullNumberAndWithoutOneSaysItCannot() throws Exception {
        HomeScreenActivity activity = start();
        tap(activity, "Pull call");
        settle(() -> AppSession.getInstance().isCallInProgress());
        // Pull call dials the number the server holds for the profile.
        assertEquals("+15550107000", placed().getJSONObject(0).getString("number"));
        hangUp("call1");
        idle(2000);
        settle(() -> !AppSession.getInstance().isCallInProgress());

        // The profile has no pull number now: nothing is dialled and the error is shown.
        stub.data().getJSONObject("callPull").remove("alice");
        tap(activity, "Pull call");
        settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        assertEquals(activity.getString(R.string.pull_call_error),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The failed pull adds nothing to the calls placed.
        assertEquals(1, placed().length());
    }

    @Test
    public void callScreenPickersTransferCallAndConferenceAtTheServer() throws Exception {
        start();
        // An empty callingNumber places no call.
        deliver(new Intent("action_voice_call").putExtra("callingNumber", ""));
        assertEquals(0, placed().length());
        callTo("7000");
        onCallScreen("Transfer");
        // The picker gets type 2 for a transfer and type 3 for adding to the conference.
        assertEquals(2, content().getArguments().getInt("type"));
        tapListRow("Bob Ray");
        settle(() -> !AppSession.getInstance().isCallInProgress());
        // The transfer is recorded on the first call as transferredTo.
        assertEquals("+15550103000", placed().getJSONObject(0).getString("transferredTo"));

        callTo("7001");
        onCallScreen("New call");
        // Back in the app once the picker lists the contacts: the picker stays open.
        settle(() -> rowAt("Alice Moss") >= 0);
        deliver(new Intent(Intent.ACTION_MAIN));
        tapListRow("Alice Moss");
        settle(() -> "+15550102000".equals(AppSession.getInstance().getCurrentCall().getNumber()));
        idle(0);
        // Index 2 is the third call placed: 7000, then 7001, then Alice.
        assertEquals("+15550102000", placed().getJSONObject(2).getString("number"));

        onCallScreen("Participants");
        // Opens the picker through the toolbar's menu rather than by clicking the action's view.
        controller.get().<Toolbar>findViewById(R.id.content_tool_bar).getMenu().performIdentifierAction(R.id.action_add, 0);
        idle(0);
        assertEquals(3, content().getArguments().getInt("type"));
        tapListRow("Bob Jones");
        // The server adds a participants array to that call only once the add has gone through.
        settle(() -> placed().optJSONObject(2).has("participants"));
        assertEquals("+442079460001", placed().getJSONObject(2).getJSONArray("participants").getString(0));
    }

    @Test
    public void callHistoryListsThePlacedCallsNewestFirstAndReloads() throws Exception {
        HomeScreenActivity activity = start();
        callTo("7000");
        onCallScreen(activity.getString(R.string.menu_title_call_history));
        // The newest call is row 0, and it carries "(ongoing)" while it lasts.
        settle(() -> rowAt("7000 (ongoing)") == 0);
        hangUp("call1");
        idle(2000);
        // After the hangup the row keeps its number but loses the parenthesised suffix.
        settle(() -> rowAt("7000") == 0 && rowAt("7000 (") < 0);
        callTo("7001");
        settle(() -> rowAt("7001 (ongoing)") == 0);
        // The new call takes row 0, which pushes 7000 down to row 1.
        assertEquals(1, rowAt("7000"));
        // A tap calls the number again.
        tapListRow("7000");
        // The redial is the third call placed.
        settle(() -> placed().length() == 3);
        assertEquals("7000", placed().getJSONObject(2).getString("number"));
    }

    @Test
    public void missedCallsOfTheHistoryBadgeTheMenuButtonUntilTheHistoryIsOpened() throws Exception {
        // The missed call is already on the server before start, so the first fetch badges the
        // menu button.
        placed().put(new JSONObject().put("id", "missed1").put("user", "alice").put("number", "7000").put("missed", true));
        HomeScreenActivity activity = start();
        Toolbar menuToolbar = activity.findViewById(R.id.menu_tool_bar);
        settle(() -> menuToolbar.getNavigationIcon() instanceof LayerDrawable);
        assertTrue(menuToolbar.getNavigationIcon() instanceof LayerDrawable);
        tap(activity, "Call history");
        settle(() -> rowAt("7000 (missed)") == 0);
        // Opening the history marks the missed call as seen, so it must not bring the badge back.
        activity.onBackPressed();
        // Each opening of the menu fetches the account state: the voicemail's badge comes and goes, the seen call's not.
        stub.data().getJSONObject("voicemail").getJSONObject("alice").put("count", 1);
        drawer(activity);
        settle(() -> menuToolbar.getNavigationIcon() instanceof LayerDrawable);
        stub.data().getJSONObject("voicemail").getJSONObject("alice").put("count", 0);
        drawer(activity);
        settle(() -> !(menuToolbar.getNavigationIcon() instanceof LayerDrawable));
        assertFalse(menuToolbar.getNavigationIcon() instanceof LayerDrawable);
        // A new missed call after that brings the badge back on the next open.
        placed().put(new JSONObject().put("id", "missed2").put("user", "alice").put("number", "7001").put("missed", true));
        drawer(activity);
        settle(() -> menuToolbar.getNavigationIcon() instanceof LayerDrawable);
        assertTrue(menuToolbar.getNavigationIcon() instanceof LayerDrawable);
    }

    @Test
    public void messagesOverTheDialPadLandingPageHaveTheirBackground() throws Exception {
        // Makes the server's configuration land on the dial pad.
        stub.data().getJSONObject("config").put("deploymentModel", new JSONObject().put("targetType", "DIAL_PAD"));
        HomeScreenActivity activity = start();
        tap(activity, "Messages");
        assertTrue(content() instanceof MessagingFragment);
        // The dial pad underneath does not show through.
        assertEquals(activity.getColor(R.color.ContentBackground), ((ColorDrawable) content().getView().getBackground()).getColor());
    }

    @Test
    public void voicemailOpensFromMenuIntentAndCallScreenAndTheBadgeFollowsTheServer() throws Exception {
        HomeScreenActivity activity = start();
        Toolbar menuToolbar = activity.findViewById(R.id.menu_tool_bar);
        stub.data().getJSONObject("voicemail").getJSONObject("alice").put("count", 2);
        drawer(activity);
        settle(() -> menuToolbar.getNavigationIcon() instanceof LayerDrawable);
        stub.data().getJSONObject("voicemail").getJSONObject("alice").put("count", 0);
        drawer(activity);
        settle(() -> !(menuToolbar.getNavigationIcon() instanceof LayerDrawable));
        assertFalse(menuToolbar.getNavigationIcon() instanceof LayerDrawable);

        tap(activity, "Voicemail");
        // The menu's entry shows a plain text view titled Voicemail, not the VoicemailFragment.
        assertEquals("Voicemail", ((TextView) content().getView()).getText().toString());
        activity.onBackPressed();
        // The action_voicemail intent opens the VoicemailFragment.
        deliver(new Intent("action_voicemail"));
        assertTrue(content() instanceof VoicemailFragment);
        activity.onBackPressed();
        callTo("7000");
        onCallScreen("Voicemail");
        assertTrue(content() instanceof VoicemailFragment);
    }

    @Test
    public void emergencyCallingAsksForTheLocationAndHearsTheAnswer() throws Exception {
        stub.data().getJSONObject("config").put("emergencyCallingEnabled", true);
        Activity activity = start();
        // Once the configuration is in, the location is asked for; the user turns it on.
        shadowOf(activity).callOnActivityResult(10010, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.emergency_location_on), ShadowToast.getTextOfLatestToast());
    }
}
