package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.redcentric.connect_mobile.R;

import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.ContactsFragment2;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.managers.XsiProfileManager;
import org.belrito.iris.session.AppSession;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Preferences;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenCallsTest {

    private StubServer stub;
    private HomeScreenActivity activity;

    @Before
    public void setUp() throws Exception {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setComputationSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        stub = StubServer.start();
        Preferences.putString("uServerAdd", stub.url());
        AppUtils.setLoggedIn(true);
        activity = HomeScreenBackgroundJobsTest.start().get();
    }

    @After
    public void tearDown() {
        // The screen goes, with the receivers it registered.
        HomeScreenBackgroundJobsTest.destroyStarted();
        stub.stop();
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
        AppSession.getInstance().endCall();
    }

    private void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void pullingACallDialsThePullNumberAndShowsTheBanner() throws Exception {
        XsiProfileManager.getInstance().fetchXsiProfile().blockingSubscribe();
        activity.launchMenuOption(0, 1029, null, null);
        settle();

        JSONObject placed = stub.data().getJSONObject("calls").getJSONArray("placed").getJSONObject(0);
        assertEquals("+15550107000", placed.getString("number"));
        assertTrue(AppSession.getInstance().isCallInProgress());
        activity.updateCallProgress();
        activity.setCallProgressText("00:05");
        View banner = activity.findViewById(R.id.call_progress_bar);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("00:05", ((TextView) banner.findViewById(R.id.callProgressText)).getText().toString());

        // After the call the banner hides and loses its text.
        AppSession.getInstance().endCall();
        activity.updateCallProgress();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals("", ((TextView) banner.findViewById(R.id.callProgressText)).getText().toString());
    }

    @Test
    public void pullingWithoutTheServerShowsTheError() throws Exception {
        XsiProfileManager.getInstance().fetchXsiProfile().blockingSubscribe();
        stub.stop();
        activity.launchMenuOption(0, 1029, null, null);
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.pull_call_error),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(AppSession.getInstance().isCallInProgress());
    }

    @Test
    public void pickersAndDialPadOpenWithTheirType() throws Exception {
        int[] types = {1, 2, 3};
        Runnable[] requests = {activity::requestNewSipCall, activity::requestSipTransfer, activity::requestSipConference};
        for (int i = 0; i < 3; i++) {
            requests[i].run();
            settle();
            assertTrue(content() instanceof ContactsFragment2);
            assertEquals(types[i], content().getArguments().getInt("type"));
        }
        activity.showDialpadFragment(1, 2, null);
        settle();
        assertEquals(2, content().getArguments().getInt("type"));
        assertEquals(1, content().getArguments().getInt("sip_type"));

        activity.getSupportFragmentManager().popBackStackImmediate(DialPadFragment.TAG, 1);
        Bundle number = new Bundle();
        number.putString("NUMBER_TO_DIAL", "7000");
        activity.showDialPad(number, null);
        settle();
        assertTrue(content() instanceof DialPadFragment);
        assertEquals("7000", content().getArguments().getString("NUMBER_TO_DIAL"));
    }

    @Test
    public void historyOpensAndVoicemailWithoutServiceOpensTheCallScreen() throws Exception {
        activity.showCallsFragment(null, null);
        settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(CallsFragment.TAG) != null);

        activity.onVoicemailRequested();
        settle();
        assertTrue(content() instanceof ContactsFragment2);
        assertEquals(0, content().getArguments().getInt("type"));
    }

    @Test
    public void locationRequestWithoutPlayServicesReportsNoSuccess() throws Exception {
        boolean[] result = {false, false};
        activity.requestLocation(success -> {
            result[0] = true;
            result[1] = success;
        });
        settle();
        assertFalse(result[1]);
    }
}
