package org.belrito.iris.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.redcentric.connect_mobile.R;

import org.belrito.iris.adapters.ContactListAdapter;
import org.belrito.iris.directory.DirectoryFragment;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.PresenceFormatter;
import org.belrito.iris.managers.UserSession;
import org.belrito.iris.util.Preferences;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import stubserver.StubServer;

/** Presence jobs of the home screen against the stand-in UMS server. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenBackgroundJobsTest {

    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        RxJavaPlugins.setComputationSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        stub = StubServer.start();
        Preferences.putString(ApiClient.KEY_SERVER, stub.url());
        PresenceFormatter.getInstance().reset();
    }

    @After
    public void tearDown() {
        destroyStarted();
        stub.stop();
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    /** Destroys the screens a test started, so their local receivers do not outlive it. */
    public static void destroyStarted() {
        for (ActivityController<HomeScreenActivity> controller : STARTED) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        STARTED.clear();
    }

    private static final List<ActivityController<HomeScreenActivity>> STARTED = new ArrayList<>();

    /** Keeps the started screen for {@link #destroyStarted()}. */
    public static ActivityController<HomeScreenActivity> started(ActivityController<HomeScreenActivity> controller) {
        STARTED.add(controller);
        return controller;
    }

    /** Starts the home screen after a login: a stored session (the test class sets its server) whose fast login ran. */
    public static ActivityController<HomeScreenActivity> start() {
        return start(false);
    }

    /** Starts the home screen on a stored session (the test class sets its server); with signIn its fast login runs. */
    static ActivityController<HomeScreenActivity> start(boolean signIn) {
        Preferences.putString(ApiClient.KEY_USER, "alice");
        Preferences.putString(ApiClient.KEY_PASSWORD, "secret");
        if (!signIn) {
            HomeScreenSessionTest.storeToken();
        }
        UserSession.fastLoginStarted.set(!signIn);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeScreenActivity.class)
                .putExtra("launch_login", true);
        ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class, intent).setup();
        settle();
        return started(controller);
    }

    /** Lets a start's requests (message sync, server data, presence) answer before the test goes on. */
    private static void settle() {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Settles the main looper until the condition holds (answers arrive on OkHttp's threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String header(HomeScreenActivity activity) {
        RecyclerView list = activity.findViewById(R.id.RecyclerView);
        return String.valueOf(((ContactListAdapter) list.getAdapter()).getProfileHeader().getText());
    }

    /** The presence status of the signed-in user (the stand-in profile's user id). */
    private void setStatus(String status) throws Exception {
        stub.data().getJSONObject("presence").getJSONObject("status").put("alice@example.com", status);
    }

    @Test
    public void presenceAfterACallIsShownInTheSideMenu() throws Exception {
        HomeScreenActivity activity = start(true).get();
        setStatus("In a meeting");
        activity.onCallEnded();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> header(activity).contains("In a meeting"));
    }

    @Test
    public void selfPresencePushShowsTheNewOwnPresence() throws Exception {
        HomeScreenActivity activity = start(true).get();
        setStatus("Do not disturb");
        Bundle message = new Bundle();
        message.putString("type", "SelfPresence");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(activity.getString(R.string.gcm_broadcast_event_name)).putExtra("message", message));
        waitFor(() -> header(activity).contains("Do not disturb"));
    }

    @Test
    public void drawerOpenAndResumeShowTheServerData() throws Exception {
        setStatus("Available");
        // Signed in, then recreated (as after the process was killed): the screen watches the server data.
        ActivityController<HomeScreenActivity> controller = start(true).recreate();
        HomeScreenActivity activity = controller.get();
        settle();
        // The start's message sync answered and fetched the presence at once.
        assertNotNull(PresenceFormatter.getInstance().getPresence("alice@example.com"));
        DirectoryFragment directory = new DirectoryFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, directory, DirectoryFragment.TAG).commitNow();

        setStatus("Busy");
        stub.data().getJSONArray("directory").put(new JSONObject().put("number", "+15550104000").put("userId", "dana").put("name", "Dana Fox"));
        activity.<DrawerLayout>findViewById(R.id.DrawerLayout).openDrawer(Gravity.START, false);
        waitFor(() -> header(activity).contains("Busy"));
        waitFor(() -> ((TextView) directory.getView()).getText().toString().endsWith("Dana Fox"));

        setStatus("Back soon");
        controller.pause().resume();
        waitFor(() -> header(activity).contains("Back soon"));
    }
}
