package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.login.LoginActivity;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.datamodel.MenuEntry;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.ConfigManager;
import org.belrito.iris.managers.UserSession;
import org.belrito.iris.session.AppSession;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Preferences;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenSessionTest {

    public static StubServer stub;

    @Before
    public void startServer() throws Exception {
        reset();
    }

    /** A fresh stand-in server and no session left from an earlier test. */
    public static void reset() throws Exception {
        stub = StubServer.start();
        UserSession.fastLoginStarted.set(false);
        UserSession.getInstance().setLoginState(0);
        UserSession.getInstance().setUserProfile(null);
        UserSession.getInstance().setLoggingOut(false);
        ConfigManager.applyConfig(null);
        AppSession.getInstance().setUpdateCheckInterval(0);
    }

    @After
    public void stopServer() {
        HomeScreenBackgroundJobsTest.destroyStarted();
        stub.stop();
    }

    /** The stored session of a returning user (password null: none stored). */
    public static void storeSession(String password) {
        Preferences.putString(ApiClient.KEY_SERVER, stub.url());
        Preferences.putString(ApiClient.KEY_USER, "alice");
        Preferences.putString(ApiClient.KEY_PASSWORD, password);
        Preferences.putBoolean(ApiClient.KEY_LOGGED_IN, true);
    }

    public static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static HomeScreenActivity launch(Intent intent) throws InterruptedException {
        return launch(Robolectric.buildActivity(HomeScreenActivity.class, intent).setup());
    }

    public static HomeScreenActivity launch(ActivityController<HomeScreenActivity> controller) throws InterruptedException {
        HomeScreenActivity activity = HomeScreenBackgroundJobsTest.started(controller).get();
        settle(() -> activity.isFinishing() || UserSession.getInstance().getLoginState() >= 5);
        for (int i = 0; i < 10; i++) {
            settle(() -> true);
            Thread.sleep(20);
        }
        return activity;
    }

    /** Whether the activity opened the screen. */
    public static boolean opened(Activity activity, Class<?> screen) {
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                return true;
            }
        }
        return false;
    }

    static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null) {
                texts.add(message.getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void launchWithStoredSessionSignsInAndShowsTheLandingPage() throws Exception {
        storeSession("secret");
        HomeScreenActivity activity = launch(new Intent(Intent.ACTION_MAIN));

        assertFalse(activity.isFinishing());
        assertEquals(5, UserSession.getInstance().getLoginState());
        assertEquals("Alice", UserSession.getInstance().getUserProfile().getFirstName());
        assertTrue(ConfigManager.getConfig().isDialpadDisplayEnabled());
        RecyclerView sideMenu = activity.findViewById(R.id.RecyclerView);
        assertTrue(sideMenu.getAdapter().getItemCount() > 0);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof MessagingFragment);
        assertNotNull(UserSession.getInstance().getToken());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void rootedDeviceWhenTheResourceAsksShowsTheToastAndFinishes() {
        ShadowBuild.setTags("release-keys,test-keys");
        HomeScreenActivity activity = HomeScreenBackgroundJobsTest.started(
                Robolectric.buildActivity(HomeScreenActivity.class, new Intent(Intent.ACTION_MAIN)).create()).get();
        assertTrue(activity.isFinishing());
        assertEquals("This app cannot run on a rooted device.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchWithoutSessionOrCredentialsClearsDataAndOpensLogin() throws Exception {
        HomeScreenActivity noSession = launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(noSession.isFinishing());
        assertTrue(opened(noSession, LoginActivity.class));

        storeSession(null);
        HomeScreenActivity noPassword = launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(noPassword.isFinishing());
        assertTrue(opened(noPassword, LoginActivity.class));
        assertFalse(AppUtils.isLoggedIn());
        assertTrue(Preferences.getBoolean("app_loggedout", false));
    }

    @Test
    public void fastLoginFailsOnlineToLoginButKeepsTheScreenOffline() throws Exception {
        storeSession("wrong");
        HomeScreenActivity online = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(6, UserSession.getInstance().getLoginState());
        assertTrue(online.isFinishing());
        assertTrue(opened(online, LoginActivity.class));

        UserSession.fastLoginStarted.set(false);
        UserSession.getInstance().setLoginState(0);
        storeSession("wrong");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        HomeScreenActivity offline = launch(new Intent(Intent.ACTION_MAIN));
        assertFalse(offline.isFinishing());
        assertEquals(101, Preferences.getInt("LOGIN_STATUS", -1));
    }

    @Test
    public void logoutLaunchAndSignOutBroadcastsSignOut() throws Exception {
        List<String> heard = new ArrayList<>();
        Context context = RuntimeEnvironment.getApplication();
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
        assertNull(Preferences.getString(ApiClient.KEY_PASSWORD, null));
        assertEquals(1, heard.size());

        for (String action : new String[] {"connect.app.SIGN_OUT", "connect.app.SIGN_OUT_ON_ACCOUNTDISABLED"}) {
            UserSession.fastLoginStarted.set(false);
            storeSession("secret");
            HomeScreenActivity activity = launch(new Intent(Intent.ACTION_MAIN));
            assertEquals(5, UserSession.getInstance().getLoginState());
            int before = heard.size();
            if (action.endsWith("SIGN_OUT")) {
                // The side menu's sign out asks first; its OK sends the broadcast.
                activity.onDrawerItemClicked(new MenuEntry(1021, 0, 0));
                ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(action, activity.isFinishing());
            assertEquals(1, UserSession.getInstance().getLoginState());
            assertFalse(AppUtils.isLoggedIn());
            assertNull(Preferences.getString(ApiClient.KEY_PASSWORD, null));
            assertTrue(opened(activity, LoginActivity.class));
            assertTrue(heard.size() > before);
        }
    }

    @Test
    public void expiryWarningsUpdateCheckAndServerErrors() throws Exception {
        stub.data().getJSONArray("users").getJSONObject(0).put("tokenLifetimeHours", 30)
                .getJSONObject("profile").put("passwordExpiresDays", "5");
        stub.data().getJSONObject("update").put("latestVersion", "2.0");
        storeSession("secret");
        ActivityController<HomeScreenActivity> controller =
                Robolectric.buildActivity(HomeScreenActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        HomeScreenActivity activity = launch(controller);
        // Back to the app: the token is checked after resume, the password (at most once a day) on start.
        controller.pause().stop().start().resume();
        settle(() -> dialogTexts().contains("Version 2.0 of the app is available."));
        // The update check ran after fast login; within its interval, the resume did not ask again.
        String update = "Version 2.0 of the app is available.";
        assertEquals(1, dialogTexts().stream().filter(update::equals).count());
        Preferences.putLong("lastUpgradeCheckTime", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2));
        controller.pause().resume();
        settle(() -> dialogTexts().stream().filter(update::equals).count() == 2);
        assertEquals(2, dialogTexts().stream().filter(update::equals).count());

        List<String> texts = dialogTexts();
        assertEquals(texts.toString(), 1, texts.stream().filter("Your password expires in 5 days. Please change it."::equals).count());
        assertTrue(texts.toString(), texts.contains("Your session ends in 1 days. Please sign in again then."));

        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(activity.getString(R.string.ucaas_error)).putExtra("error_message", "Service unavailable"));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("Service unavailable", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) error).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppUtils.isLoggedIn());
        assertFalse(Preferences.getBoolean("autoLogin", true));
    }
}
