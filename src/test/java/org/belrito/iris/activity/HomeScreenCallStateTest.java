package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.google.gson.Gson;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.adapters.ContactListAdapter;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.ConfigManager;
import org.belrito.iris.managers.UserSession;
import org.belrito.iris.managers.XsiProfileManager;
import org.belrito.iris.session.AppSession;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Preferences;
import org.belrito.iris.voicemail.VoicemailFragment;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenCallStateTest {

    private StubServer stub;
    private HomeScreenActivity activity;

    @Before
    public void setUp() throws Exception {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        stub = StubServer.start();
        Preferences.putString(ApiClient.KEY_SERVER, stub.url());
        AppUtils.setLoggedIn(true);
        activity = HomeScreenBackgroundJobsTest.start().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The configuration arrives: VoIP calling and the voicemail service are on; the menu follows it.
        ConfigManager.applyConfig(new Gson().fromJson("{\"callVoipEnabled\":true,"
                + "\"services\":[{\"name\":\"voicemail\",\"visible\":true}]}", ConfigDetailsBean.class));
        activity.updateSliderMenu();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // The screen goes, with the receivers it registered.
        HomeScreenBackgroundJobsTest.destroyStarted();
        stub.stop();
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
        ConfigManager.applyConfig(null);
    }

    private String menuRow(int id) {
        RecyclerView list = activity.findViewById(R.id.RecyclerView);
        list.measure(1000, 5000);
        list.layout(0, 0, 1000, 5000);
        int position = ((ContactListAdapter) list.getAdapter()).getPositionForId(id);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView).getText().toString();
    }

    @Test
    public void voicemailOpensOnlyWhenSignedInAndItsCountShowsOnTheMenuIcon() throws Exception {
        XsiProfileManager.getInstance().fetchXsiProfile().blockingSubscribe();
        // Signed out: no login details.
        Preferences.remove(ApiClient.KEY_SERVER);
        UserSession.getInstance().loadLoginDetails();
        activity.onVoicemailRequested();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment content = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertFalse(content instanceof VoicemailFragment);

        Preferences.putString(ApiClient.KEY_SERVER, stub.url());
        UserSession.getInstance().loadLoginDetails();
        activity.onVoicemailRequested();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof VoicemailFragment);

        // New messages: the menu icon carries the voicemail badge.
        activity.getSupportFragmentManager().popBackStackImmediate();
        Toolbar menuToolbar = activity.findViewById(R.id.menu_tool_bar);
        activity.updateVoicemailCount();
        assertFalse(menuToolbar.getNavigationIcon() instanceof LayerDrawable);
        stub.data().getJSONObject("voicemail").put("count", 2);
        ApiClient.getInstance().fetchAll();
        activity.updateVoicemailCount();
        assertTrue(menuToolbar.getNavigationIcon() instanceof LayerDrawable);
    }

    @Test
    public void doNotDisturbIsStoredAndShownOnTheCallEntry() {
        int callEntry = activity.getResources().getInteger(R.integer.menu_call_type_id);
        String action = activity.getString(R.string.call_fwd_donotdisturb);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(action).putExtra("donotdisturb_value", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Preferences.getBoolean("donotdisturb", false));
        assertTrue(menuRow(callEntry).endsWith(activity.getString(R.string.dnd_enabled)));

        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(action).putExtra("donotdisturb_value", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Preferences.getBoolean("donotdisturb", true));
        assertEquals(activity.getString(R.string.menu_title_call_settings), menuRow(callEntry));
    }

    @Test
    public void voipSwitchFollowsTheOutgoingCallOption() {
        int voip = activity.getResources().getInteger(R.integer.menu_use_voip);
        ContactListAdapter adapter = (ContactListAdapter) ((RecyclerView) activity.findViewById(R.id.RecyclerView)).getAdapter();
        CallSettings.getInstance().setOutgoingCallOption(3);
        activity.refreshVoipOption();
        assertTrue(adapter.getItemById(voip).isChecked());
        CallSettings.getInstance().setOutgoingCallOption(1);
        activity.refreshVoipOption();
        assertFalse(adapter.getItemById(voip).isChecked());
    }

    @Test
    public void aCallsEndRefreshesTheAccountAfterASecond() throws Exception {
        XsiProfileManager.getInstance().fetchXsiProfile().blockingSubscribe();
        stub.data().getJSONObject("voicemail").put("count", 1);
        activity.onCallEnded();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(0, AppSession.getInstance().getVoicemailCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, AppSession.getInstance().getVoicemailCount());
    }
}
