/*
 * Robolectric tests drive the home screen activity through sign-in, sign-out, expiry warnings,
 * update checks, side-menu items and branding, against a stub server whose JSON data each test
 * edits before launching. Before each test, reset() starts a new server and clears the static
 * session singletons. After each test, the started activities are destroyed and the server is
 * stopped, so every test begins with no session. storeSession writes the preferences of a
 * returning user, launch builds the activity and waits for it to settle, started and opened drain
 * the activity's queue of started intents, and header, dialogTexts and openDrawer read the UI.
 * Other test classes reuse reset, stub, settle, launch and started as static helpers.
 */
package org.belrito.iris.activity;

import static org.belrito.iris.activity.NavigationTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.common.login.LoginActivityTest;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.adapters.ContactListAdapter;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.fragments.UpdatePasswordFragment;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.ConfigManager;
import org.belrito.iris.managers.ContactsSyncManager;
import org.belrito.iris.managers.MucInviteManager;
import org.belrito.iris.managers.UserSession;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Preferences;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenSessionTest {

    /**
     * Public and static so other test classes can pick up the same server after calling reset().
     * It is replaced on every reset, so a reference copied before a reset points to a stopped
     * server.
     */
    public static StubServer stub;

    @Before
    public void startServer() throws Exception {
        // Runs before storeSession in every test, which matters because storeSession records this
        // server's url().
        reset();
    }

    /** A fresh stand-in server and no session left from an earlier test (as in a new process). */
    public static void reset() throws Exception {
        // Tests that launch several times in one method call stub.stop() and then reset() between
        // launches, which acts like a new process against a new server.
        stub = StubServer.start();
        // These singletons outlive an activity in the same JVM.
        UserSession.fastLoginStarted.set(false);
        // Without this, a login state of 5 left by an earlier test would end launch()'s wait at
        // once, before this test's sign-in has run.
        UserSession.getInstance().setLoginState(0);
        UserSession.getInstance().setUserProfile(null);
        // Drops the configuration applied at an earlier sign-in, so branding and help settings
        // come only from this test's server.
        ConfigManager.applyConfig(null);
        MucInviteManager.releaseInstance();
        ContactsSyncManager.getInstance().clear();
    }

    @After
    public void stopServer() {
        // Destroys the activities started through HomeScreenBackgroundJobsTest before their server
        // goes away.
        HomeScreenBackgroundJobsTest.destroyStarted();
        stub.stop();
    }

    /** The stored session of a returning user (password null: none stored). */
    public static void storeSession(String password) {
        // The logged-in flag is set even when the password is null;
        // launchWithoutSessionOrCredentialsClearsDataAndOpensLogin uses exactly that case.
        Preferences.putString(ApiClient.KEY_SERVER, stub.url());
        Preferences.putString(ApiClient.KEY_USER, "alice");
        Preferences.putString(ApiClient.KEY_PASSWORD, password);
        Preferences.putBoolean(ApiClient.KEY_LOGGED_IN, true);
    }

    /**
     * Polls up to 200 rounds. Each round idles the main looper and then sleeps 20 ms of real time,
     * so background threads such as HTTP calls to the stub can progress. The wait is at most about
     * 4 s (200 × 20 ms). It stops early once done is true and never fails on timeout, so the
     * caller's assertion reports the problem. The final idle runs whatever the last round posted.
     */
    public static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static HomeScreenActivity launch(Intent intent) throws InterruptedException {
        // setup() takes the activity through create, start and resume before the wait below.
        return launch(Robolectric.buildActivity(HomeScreenActivity.class, intent).setup());
    }

    public static HomeScreenActivity launch(ActivityController<HomeScreenActivity> controller) throws InterruptedException {
        HomeScreenActivity activity = HomeScreenBackgroundJobsTest.started(controller).get();
        // A launch ends in one of two ways: the activity finishes (sent to login) or the login
        // state reaches 5.
        settle(() -> activity.isFinishing() || UserSession.getInstance().getLoginState() == 5);
        // settle(() -> true) skips its loop and only idles, so these 10 rounds add about 200 ms of
        // real time. This lets work that follows sign-in post its results.
        for (int i = 0; i < 10; i++) {
            settle(() -> true);
            Thread.sleep(20);
        }
        return activity;
    }

    /** Whether the activity opened the screen. */
    public static boolean opened(Activity activity, Class<?> screen) {
        // Because started() consumes intents, a second call for the same screen only sees intents
        // started later.
        return started(activity, screen.getName()) != null;
    }

    /** The next intent the activity started for the screen class or the action named; null when none. */
    public static Intent started(Activity activity, String name) {
        // getNextStartedActivity removes each intent from the shadow's queue, and non-matching
        // intents are discarded. So if Y was started before X, looking up X first loses Y. The
        // null-component check keeps implicit intents, such as ACTION_VIEW, from throwing.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (name.equals(next.getAction()) || next.getComponent() != null && next.getComponent().getClassName().equals(name)) {
                return next;
            }
        }
        return null;
    }

    /** Opens the side menu as the user does (a swipe where a content screen's toolbar covers its button). */
    static void openDrawer(HomeScreenActivity activity) {
        // While the content toolbar is shown it covers the menu toolbar's button, so the drawer is
        // opened directly. Otherwise the button is clicked, but only if the drawer is not already
        // open.
        DrawerLayout drawer = activity.findViewById(R.id.DrawerLayout);
        if (activity.findViewById(R.id.content_tool_bar).isShown()) {
            drawer.openDrawer(Gravity.START);
        } else if (!drawer.isDrawerOpen(Gravity.START)) {
            NavigationTest.navigation(activity.findViewById(R.id.menu_tool_bar)).performClick();
        }
        // computeScroll advances the drawer's slide after each idle. The loop stops once the
        // drawer is open, or after at most 2 s of looper time (100 × 20 ms).
        for (int i = 0; i < 100 && !drawer.isDrawerOpen(Gravity.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    static String header(HomeScreenActivity activity) {
        // The header reads name, newline, status (for example "Alice Example\nAvailable"), which
        // is why callers wait with endsWith(status).
        RecyclerView menu = activity.findViewById(R.id.RecyclerView);
        return ((ContactListAdapter) menu.getAdapter()).getProfileHeader().getText().toString();
    }

    static List<String> dialogTexts() {
        // A dialog without an android.R.id.message view, such as one with a custom layout, adds
        // nothing. A message shown twice appears twice, which the update test counts with
        // Collections.frequency.
        List<String> texts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null) {
                texts.add(message.getText().toString());
            }
        }
        return texts;
    }

    private static JSONObject alice() throws Exception {
        // The first user in the stub's data is the one storeSession signs in as. Tests edit this
        // object before launching to change what the server answers.
        return stub.data().getJSONArray("users").getJSONObject(0);
    }

    @Test
    public void launchWithStoredSessionSignsInAndShowsTheLandingPage() throws Exception {
        storeSession("secret");
        // ACTION_MAIN starts the app as a launcher tap would.
        HomeScreenActivity activity = launch(new Intent(Intent.ACTION_MAIN));

        assertFalse(activity.isFinishing());
        // The profile header lives in the side menu, so the drawer must be open before it is read.
        // The status can arrive after the name, hence the wait.
        openDrawer(activity);
        settle(() -> header(activity).endsWith("Available"));
        assertEquals("Alice Example\nAvailable", header(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof MessagingFragment);
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void rootedDeviceWhenTheResourceAsksShowsTheToastAndFinishes() {
        // A "test-keys" build tag marks the device as rooted. The mcc999 qualifier selects the
        // resource variant that turns the check on. Only create() is run, because the activity
        // finishes inside onCreate.
        ShadowBuild.setTags("release-keys,test-keys");
        HomeScreenActivity activity = HomeScreenBackgroundJobsTest.started(
                Robolectric.buildActivity(HomeScreenActivity.class, new Intent(Intent.ACTION_MAIN)).create()).get();
        assertTrue(activity.isFinishing());
        assertEquals("This app cannot run on a rooted device.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchWithoutSessionOrCredentialsClearsDataAndOpensLogin() throws Exception {
        // With nothing stored at all, the launch goes straight to login.
        HomeScreenActivity noSession = launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(noSession.isFinishing());
        assertTrue(opened(noSession, LoginActivity.class));

        storeSession(null);
        // A logged-in flag without a password also ends at login, and it also clears the logged-in
        // state and records app_loggedout.
        HomeScreenActivity noPassword = launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(noPassword.isFinishing());
        assertTrue(opened(noPassword, LoginActivity.class));
        assertFalse(AppUtils.isLoggedIn());
        assertTrue(Preferences.getBoolean("app_loggedout", false));
    }

    @Test
    public void fastLoginRefusedOnlineGoesToLoginOfflineWhenTheNetworkIsBack() throws Exception {
        storeSession("wrong");
        // Online, the server refuses the wrong password, so the launch ends on the login screen.
        HomeScreenActivity online = launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(online.isFinishing());
        assertTrue(opened(online, LoginActivity.class));

        stub.stop();
        // A new server and cleared session, as in a new process, before the offline half.
        reset();
        storeSession("wrong");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored later.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        HomeScreenActivity offline = launch(new Intent(Intent.ACTION_MAIN));
        // Offline, the refusal cannot arrive, so the activity stays open.
        assertFalse(offline.isFinishing());
        // Back online, the login is tried again; its refusal is its answer.
        shadowOf(cm).setActiveNetworkInfo(network);
        // Changing the shadow alone notifies nobody; the CONNECTIVITY_ACTION broadcast is what
        // makes the app retry.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle(offline::isFinishing);
        assertTrue(opened(offline, LoginActivity.class));
    }

    @Test
    public void anExpiredTokenAtTheServerEndsOnTheLoginScreen() throws Exception {
        // A token lifetime of 0 hours makes the token expire at once.
        alice().put("tokenLifetimeHours", 0);
        storeSession("secret");
        assertTrue(opened(launch(new Intent(Intent.ACTION_MAIN)), LoginActivity.class));
    }

    @Test
    public void signOutFromTheMenuAndByTheBroadcasts() throws Exception {
        List<String> heard = new ArrayList<>();
        Context context = RuntimeEnvironment.getApplication();
        // Counts every local "notification_signout" broadcast, across all launches in this test.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter("notification_signout"));

        storeSession("secret");
        // A finishing onCreate is the whole launch: no start or resume follows it.
        HomeScreenActivity logout = launch(Robolectric.buildActivity(HomeScreenActivity.class, new Intent("action_logout")).create());
        assertTrue(logout.isFinishing());
        assertFalse(AppUtils.isLoggedIn());
        // Exactly one sign-out broadcast for the action_logout launch.
        assertEquals(1, heard.size());

        // Only the first action ends with "SIGN_OUT"; the second ends with "ACCOUNTDISABLED". The
        // endsWith checks below use this to choose the menu path and the expected message.
        for (String action : new String[] {"connect.app.SIGN_OUT", "connect.app.SIGN_OUT_ON_ACCOUNTDISABLED"}) {
            stub.stop();
            // Each round starts from a new server and session, as a new process would.
            reset();
            storeSession("secret");
            HomeScreenActivity activity = launch(new Intent(Intent.ACTION_MAIN));
            int before = heard.size();
            if (action.endsWith("SIGN_OUT")) {
                // The side menu's sign out asks first; its OK sends the broadcast.
                tap(activity, "Sign out");
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
            }
            // Runs the broadcast's receivers before the assertions.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(action, activity.isFinishing());
            assertFalse(AppUtils.isLoggedIn());
            assertNull(Preferences.getString(ApiClient.KEY_PASSWORD, null));
            assertTrue(heard.size() > before);
            Intent login = started(activity, LoginActivity.class.getName());
            // The login screen is built from the exact intent the home screen sent, so its message
            // and fields show what that intent carried.
            LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
            assertEquals(action.endsWith("SIGN_OUT") ? "" : "Your account is disabled: please contact your administrator.",
                    ((TextView) screen.findViewById(R.id.login_message)).getText().toString());
            // The saved login stays: the server and the user are filled in.
            assertEquals(stub.url() + " alice", ((TextView) screen.findViewById(R.id.login_server)).getText() + " "
                    + ((TextView) screen.findViewById(R.id.login_user)).getText());
        }
    }

    @Test
    public void expiryWarningsAtAStartAndServerErrors() throws Exception {
        // A 30-hour token is reported as 1 day, and the password expiry is set to 5 days.
        alice().put("tokenLifetimeHours", 30).getJSONObject("profile").put("passwordExpiresDays", "5");
        storeSession("secret");
        ActivityController<HomeScreenActivity> controller =
                Robolectric.buildActivity(HomeScreenActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        HomeScreenActivity activity = launch(controller);
        // Back to the app: the token is checked after resume, the password (at most once a day) on start.
        controller.pause().stop().start().resume();
        settle(() -> dialogTexts().contains("Your session ends in 1 days. Please sign in again then."));

        List<String> texts = dialogTexts();
        assertEquals(texts.toString(), 1, texts.stream().filter("Your password expires in 5 days. Please change it."::equals).count());
        assertTrue(texts.toString(), texts.contains("Your session ends in 1 days. Please sign in again then."));

        // A ucaas_error broadcast shows its error_message in a dialog.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(activity.getString(R.string.ucaas_error)).putExtra("error_message", "Service unavailable"));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("Service unavailable", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) error).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppUtils.isLoggedIn());
        // The default of true means this assertion only passes if autoLogin was written as false.
        assertFalse(Preferences.getBoolean("autoLogin", true));
    }

    /**
     * The update check reads Robolectric's clock (its packages instrumented); this configuration's own sandbox
     * starts the app as a new process would, whichever tests ran before.
     */
    @Test
    @Config(instrumentedPackages = {"org.belrito.iris.app", "org.belrito.iris.activity"})
    public void theUpdateCheckAsksTheServerAtMostOnceAnHour() throws Exception {
        // The About test shows the app at Version 1.0, so a latest version of 2.0 makes the server
        // report an update.
        stub.data().getJSONObject("update").put("latestVersion", "2.0");
        storeSession("secret");
        ActivityController<HomeScreenActivity> controller =
                Robolectric.buildActivity(HomeScreenActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        launch(controller);
        // The sign-in counts as a check; back to the app two hours later asks the server, and again at once not.
        String update = "Version 2.0 of the app is available.";
        // With 2 hours, it waits until the notice appears once. With 0 hours, it waits for a
        // second notice. That second notice should not come, so settle runs to its roughly 4 s
        // limit, and the assertion below proves no second check was made.
        for (int hours : new int[] {2, 0}) {
            ShadowSystemClock.advanceBy(Duration.ofHours(hours));
            controller.pause().stop().start().resume();
            settle(() -> Collections.frequency(dialogTexts(), update) > (hours > 0 ? 0 : 1));
        }
        assertEquals(1, Collections.frequency(dialogTexts(), update));
    }

    @Test
    public void anExpiredPasswordIsChangedAtTheServer() throws Exception {
        // An expiry of "0" days makes the launch show the update-password dialog under
        // UpdatePasswordFragment.TAG.
        alice().getJSONObject("profile").put("passwordExpiresDays", "0");
        storeSession("secret");
        HomeScreenActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        DialogFragment screen = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(UpdatePasswordFragment.TAG);
        EditText current = screen.requireView().findViewById(R.id.update_password_current);
        ((EditText) screen.requireView().findViewById(R.id.update_password_new)).setText("fresh");
        // A wrong current password is refused by the server and reported on the current-password
        // field, not in a toast or dialog.
        current.setText("wrong");
        screen.requireView().findViewById(R.id.update_password_change).performClick();
        settle(() -> current.getError() != null);
        assertEquals("The password was not changed: check the current password.", current.getError().toString());
        current.setText("secret");
        screen.requireView().findViewById(R.id.update_password_change).performClick();
        // With the right current password, the dialog is removed and the server's stored password
        // becomes the new one.
        settle(() -> !screen.isAdded());
        assertFalse(screen.isAdded());
        assertEquals("fresh", alice().getString("password"));
    }

    @Test
    public void aboutShowsTheAppsNameAndVersion() throws Exception {
        storeSession("secret");
        tap(launch(new Intent(Intent.ACTION_MAIN)), "About");
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("Connect Mobile", ((TextView) about.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void helpOpensTheConfigurationsHelpPage() throws Exception {
        storeSession("secret");
        HomeScreenActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        tap(activity, "Help");
        assertEquals("https://help.example.com/connect", started(activity, Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void availabilityChangesTheStatusAtTheServerAndInTheHeader() throws Exception {
        storeSession("secret");
        HomeScreenActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        tap(activity, "Availability");
        // Item index 2 of the availability list is the one the assertions expect to be "Busy",
        // both in the header and at the server.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        settle(() -> header(activity).endsWith("Busy"));
        assertEquals("Alice Example\nBusy", header(activity));
        assertEquals("Busy", stub.data().getJSONObject("presence").getJSONObject("status").getString("alice@example.com"));
    }

    @Test
    public void callSettingsListTheVisibleServicesAndTheOtherSettingsShowTheirTitlesWithoutSave() throws Exception {
        storeSession("secret");
        HomeScreenActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // Each expected text pairs by index with the menu label tapped below. Call settings lists
        // its visible services one per line, while the other two screens show only their titles.
        String[] shown = {"Call settings\nvoicemail\nCall Forwarding Always", "Call forwarding", "Personal assistant"};
        for (int i = 0; i < shown.length; i++) {
            tap(activity, new String[] {"Call settings", "Call forwarding", "Personal assistant"}[i]);
            View screen = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).requireView();
            assertEquals(shown[i], ((TextView) screen).getText().toString());
            // None of these screens shows the toolbar's save button.
            View save = activity.findViewById(R.id.content_tool_bar).findViewById(R.id.toolbar_cancel);
            assertFalse(shown[i], save.isShown());
        }
    }

    @Test
    public void theNextUserOnThePhoneGetsTheirOwnAnswersAndNoEarlierBranding() throws Exception {
        // An active call placed by the first user gives that user one call-history entry.
        stub.data().getJSONObject("calls").getJSONArray("placed").put(new JSONObject().put("id", "call1")
                .put("user", "alice").put("number", "+15550103000").put("active", true));
        storeSession("secret");
        HomeScreenActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(1, callHistory(activity));
        // The first user's configuration has branding, and their menu icon is not a LayerDrawable.
        assertFalse(activity.<Toolbar>findViewById(R.id.menu_tool_bar).getNavigationIcon() instanceof LayerDrawable);
        tap(activity, "Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Bob signs in on this phone; his configuration has no branding.
        stub.data().getJSONObject("config").getJSONObject("branding").remove("branding");
        LoginActivity login = LoginActivityTest.loginScreen(activity);
        LoginActivityTest.fill(login, null, "bob", "pw");
        HomeScreenActivity bob = LoginActivityTest.home(login);
        Toolbar bobsMenu = bob.findViewById(R.id.menu_tool_bar);
        // Waits for both the icon and the header, because they can arrive at different times.
        settle(() -> bobsMenu.getNavigationIcon() instanceof LayerDrawable && header(bob).endsWith("Busy"));
        assertEquals("Bob Jones\nBusy", header(bob));
        assertTrue(bobsMenu.getNavigationIcon() instanceof LayerDrawable);
        // The second user's toolbar keeps the app's own PrimaryBackground colour, not the first
        // user's branding.
        assertEquals(bob.getColor(R.color.PrimaryBackground),
                ((ColorDrawable) bob.findViewById(R.id.content_tool_bar).getBackground()).getColor());
        assertEquals(0, callHistory(bob));
    }

    /** The number of calls the call history shows. */
    private static int callHistory(HomeScreenActivity activity) throws InterruptedException {
        tap(activity, "Call history");
        ListView calls = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                .requireView();
        // Waits until the list is non-empty, so a count of 0 costs the full settle timeout of
        // about 4 s before it returns.
        settle(() -> calls.getCount() > 0);
        return calls.getCount();
    }

    @Test
    public void theServersBrandingColoursTheToolbarAndAButton() throws Exception {
        // The colour pairs cover six-digit hex, eight-digit hex with alpha, and white written both
        // ways. Color.parseColor turns each into the int the views must show.
        for (String colours : new String[] {"#1A237E #C62828", "#FF004D40 #806A1B9A", "#FFFFFF #FFFFFFFF"}) {
            String[] hex = colours.split(" ");
            // The data is edited before storeSession and launch, because the configuration is read
            // at sign-in.
            stub.data().getJSONObject("config").getJSONObject("branding").getJSONObject("branding").getJSONArray("colors")
                    .put(0, new JSONObject().put("name", "PrimaryBackground").put("hex", hex[0]))
                    .put(1, new JSONObject().put("name", "PrimaryButton").put("hex", hex[1]));
            storeSession("secret");
            HomeScreenActivity activity = launch(new Intent(Intent.ACTION_MAIN));
            assertEquals(Color.parseColor(hex[0]),
                    ((ColorDrawable) activity.findViewById(R.id.content_tool_bar).getBackground()).getColor());
            tap(activity, "Change password");
            Button change = activity.getSupportFragmentManager().findFragmentByTag(UpdatePasswordFragment.TAG)
                    .requireView().findViewById(R.id.update_password_change);
            assertEquals(Color.parseColor(hex[1]), change.getCurrentTextColor());
            // The next pair needs a new sign-in against a new server; @After stops the last one.
            stub.stop();
            reset();
        }
    }
}
