package org.belrito.iris.activity;

import static org.belrito.iris.activity.HomeScreenSessionTest.launch;
import static org.belrito.iris.activity.HomeScreenSessionTest.storeSession;
import static org.belrito.iris.activity.HomeScreenSessionTest.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;

import androidx.fragment.app.Fragment;

import com.belrito.android.xsilibrary.model.XsiContact;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.CallLogFragment;
import org.belrito.iris.fragments.CallSettingsFragment;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.ContactsFragment;
import org.belrito.iris.fragments.ContactsFragment3;
import org.belrito.iris.fragments.DialPadFragment;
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

@RunWith(RobolectricTestRunner.class)
public class HomeScreenDeepLinkTest {

    @Before
    public void setUp() throws Exception {
        HomeScreenSessionTest.reset();
        storeSession("secret");
        IrisApp app = (IrisApp) RuntimeEnvironment.getApplication();
        app.getDataManager().saveMessage(new MessageBean("m1", "t1", "chat", "me", "ann", "me", "Hi", "Ann", 1, false, "", "", 1, 1));
    }

    @After
    public void tearDown() {
        HomeScreenBackgroundJobsTest.destroyStarted();
        stub.stop();
        AppSession.getInstance().endCall();
    }

    private static Intent link(String type, String... recipients) {
        return new Intent().putExtra("launch-type", type)
                .putStringArrayListExtra("recipients", new ArrayList<>(Arrays.asList(recipients)));
    }

    private static Intent message(String threadId, String type, String... recipients) {
        return link(type, recipients).putExtra("launch-action", "message").putExtra("threadId", threadId);
    }

    /** Lets the main looper and the screen's worker threads finish. */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The numbers of the calls the screen placed at the stand-in since the last look. */
    private static List<String> dialled(HomeScreenActivity activity) throws Exception {
        idle();
        List<String> numbers = new ArrayList<>();
        synchronized (stub.data()) {
            JSONObject calls = stub.data().getJSONObject("calls");
            for (int i = 0; i < calls.getJSONArray("placed").length(); i++) {
                numbers.add(PhoneNumberUtils.normalizeNumber(calls.getJSONArray("placed").getJSONObject(i).getString("number")));
            }
            calls.put("placed", new JSONArray());
        }
        return numbers;
    }

    private static Fragment content(HomeScreenActivity activity) throws InterruptedException {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String shownMessageId(HomeScreenActivity activity) throws InterruptedException {
        Fragment details = content(activity);
        return details instanceof ContactsFragment
                ? ((MessageBean) details.getArguments().getSerializable("message")).getId() : null;
    }

    @Test
    public void messageIdLinkOpensThatMessage() throws Exception {
        HomeScreenActivity activity = launch(new Intent().putExtra("msgId", "m1"));
        assertEquals("m1", shownMessageId(activity));
    }

    @Test
    public void messageLinkOpensTheThreadOrANewChat() throws Exception {
        HomeScreenActivity activity = launch(message("t1", "chat", "ann"));
        assertEquals("m1", shownMessageId(activity));

        activity.onNewIntent(message("t2", "chat", "bo@example.org"));
        Fragment chat = content(activity);
        assertTrue(chat instanceof CallLogFragment);
        assertEquals(2, chat.getArguments().getInt("chat_type"));
        assertEquals("bo@example.org", ((XsiContact) ((List<?>) chat.getArguments().getSerializable("members")).get(0)).getUserId());
        activity.onNewIntent(message("t3", "groupchat", "bo@example.org", "ann@example.org"));
        assertEquals(4, content(activity).getArguments().getInt("chat_type"));

        // Without a thread id, or with messaging off, nothing opens.
        Fragment before = content(activity);
        activity.onNewIntent(message(null, "chat", "cy@example.org"));
        assertTrue(before == content(activity));
        stub.stop();
        HomeScreenSessionTest.reset();
        storeSession("secret");
        stub.data().getJSONObject("config").put("messagingEnabled", false);
        HomeScreenActivity off = launch(message("t1", "chat", "ann"));
        assertNull(shownMessageId(off));
    }

    @Test
    public void numberContactAndRoomLinksCall() throws Exception {
        HomeScreenActivity activity = launch(link("number", "+44 20 7946 0000").putExtra("launch-action", "call"));
        assertEquals(Arrays.asList("+442079460000"), dialled(activity));

        activity.onNewIntent(link("contact", "bob@example.com"));
        assertEquals(Arrays.asList("+442079460001"), dialled(activity));
        activity.onNewIntent(link("room", "room-42"));
        assertEquals(Arrays.asList("+442079460999"), dialled(activity));
        // Not in the directory: no call.
        activity.onNewIntent(link("contact", "nobody@example.com"));
        assertTrue(dialled(activity).isEmpty());
    }

    @Test
    public void numberLinkDuringACallShowsTheCallMenu() throws Exception {
        HomeScreenActivity activity = launch(link("number", "+442079460000"));
        assertEquals(Arrays.asList("+442079460000"), dialled(activity));
        assertTrue(AppSession.getInstance().isCallInProgress());
        activity.onNewIntent(link("number", "+442079460001"));
        assertTrue(dialled(activity).isEmpty());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        assertEquals(activity.getString(R.string.voice_call), menu.getListView().getAdapter().getItem(1).toString());
    }

    @Test
    public void launchActionAloneIsRunByTheSession() throws Exception {
        HomeScreenActivity activity = launch(new Intent().putExtra("launch-action", "call")
                .putStringArrayListExtra("recipients", new ArrayList<>(Arrays.asList("+442079460002"))));
        assertEquals(Arrays.asList("+442079460002"), dialled(activity));
    }

    @Test
    public void callingIntentsCallOrOpenTheCallHistoryAfterResume() throws Exception {
        ActivityController<HomeScreenActivity> controller =
                Robolectric.buildActivity(HomeScreenActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        HomeScreenActivity activity = launch(controller);
        activity.onNewIntent(new Intent("action_voice_call").putExtra("callingNumber", "+442079460003"));
        assertEquals(Arrays.asList("+442079460003"), dialled(activity));

        controller.pause();
        activity.onNewIntent(new Intent("action_missed_calls"));
        assertFalse(content(activity) instanceof CallsFragment);
        controller.resume();
        assertTrue(content(activity) instanceof CallsFragment);
    }

    @Test
    public void linkFromAnotherAppOpensItsPlace() throws Exception {
        HomeScreenActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("app://directory")));
        assertTrue(content(activity) instanceof ContactsFragment3);
    }

    @Test
    public void numberLinkWithDialPadPreviewOpensTheDialPadPrefilled() throws Exception {
        stub.data().getJSONObject("config").put("previewUrlSchemeNumberToDialInDialPad", true);
        HomeScreenActivity activity = launch(link("number", "+442079460000").putExtra("launch-action", "call"));
        Fragment pad = activity.getSupportFragmentManager().findFragmentByTag(DialPadFragment.TAG);
        assertTrue(PhoneNumberUtils.compare("+442079460000", pad.getArguments().getString("NUMBER_TO_DIAL")));
        assertFalse(pad.getArguments().getBoolean("AUTO_DIAL"));
        assertTrue(dialled(activity).isEmpty());
    }

    @Test
    public void linkWhilePausedWaitsForResumeAndBeforeTheUserForSignIn() throws Exception {
        ActivityController<HomeScreenActivity> controller =
                Robolectric.buildActivity(HomeScreenActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        HomeScreenActivity activity = launch(controller);
        controller.pause();
        activity.onNewIntent(link("number", "+442079460000"));
        assertTrue(dialled(activity).isEmpty());
        controller.resume();
        assertEquals(Arrays.asList("+442079460000"), dialled(activity));

        // Offline no user signs in, so the launch's link keeps waiting.
        stub.stop();
        HomeScreenSessionTest.reset();
        storeSession("secret");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        HomeScreenActivity offline = launch(link("number", "+442079460000").putExtra("launch-action", "call"));
        assertFalse(offline.isFinishing());
        assertTrue(dialled(offline).isEmpty());
    }

    @Test
    public void settingsIntentsOpenCallSettingsOnceAndVoicemailNeedsItEnabled() throws Exception {
        stub.data().getJSONObject("config").remove("services");
        HomeScreenActivity activity = launch(new Intent("notification_settings"));
        assertTrue(content(activity) instanceof CallSettingsFragment);
        int entries = activity.getSupportFragmentManager().getBackStackEntryCount();
        activity.onNewIntent(new Intent("widget_settings"));
        idle();
        assertEquals(entries, activity.getSupportFragmentManager().getBackStackEntryCount());

        HomeScreenActivity voicemail = launch(new Intent("action_voicemail"));
        assertNull(content(voicemail));
        stub.stop();
        HomeScreenSessionTest.reset();
        storeSession("secret");
        JSONObject service = new JSONObject().put("name", "voicemail").put("visible", true);
        stub.data().getJSONObject("config").put("services", new JSONArray().put(service));
        HomeScreenActivity enabled = launch(new Intent(Intent.ACTION_MAIN));
        enabled.onNewIntent(new Intent("action_voicemail"));
        assertTrue(content(enabled) instanceof VoicemailFragment);
    }

    @Test
    public void newIntentReachesTheAppAndCallingHandlers() throws Exception {
        HomeScreenActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        activity.onNewIntent(new Intent().putExtra("msgId", "m1"));
        assertEquals("m1", shownMessageId(activity));

        activity.onNewIntent(new Intent("widget_settings"));
        assertTrue(content(activity) instanceof CallSettingsFragment);
    }

    @Test
    public void loginLaunchRunsPhoneNumberOrAutoConfigSetupBeforeTheLink() throws Exception {
        HomeScreenActivity phone = launch(new Intent().putExtra("launch_login", true)
                .putExtra("launch_bwks", "phone_number").putExtra("msgId", "m1"));
        assertTrue(phone.getSupportFragmentManager().findFragmentByTag("PhoneNumberFragment") != null);
        assertEquals("m1", shownMessageId(phone));

        stub.stop();
        HomeScreenSessionTest.reset();
        storeSession("secret");
        HomeScreenActivity auto = launch(new Intent().putExtra("launch_login", true)
                .putExtra("launch_bwks", "auto_config_bwks_number"));
        Fragment setup = auto.getSupportFragmentManager().findFragmentByTag("AutoConfigBwkSFragment");
        assertTrue(setup.getArguments().getBoolean("onLogin"));
    }
}
