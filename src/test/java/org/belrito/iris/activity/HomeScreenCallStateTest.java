package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.google.gson.Gson;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.adapters.ContactListAdapter;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.ConfigManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Preferences;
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
}
