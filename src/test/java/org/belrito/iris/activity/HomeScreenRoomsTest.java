package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.gson.Gson;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.fragments.ContactsFragment;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.CallSessionProvider;
import org.belrito.iris.managers.RoomCallManager;
import org.belrito.iris.managers.UserSession;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Preferences;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenRoomsTest {

    private StubServer stub;
    private HomeScreenActivity activity;

    @Before
    public void setUp() throws Exception {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        stub = StubServer.start();
        Preferences.putString(ApiClient.KEY_SERVER, stub.url());
        AppUtils.setLoggedIn(true);
        activity = HomeScreenBackgroundJobsTest.start().get();
        UserSession.getInstance().setUserProfile(new Gson().fromJson("{\"userId\":\"alice@example.com\"}",
                UserProfileData.class));
    }

    @After
    public void tearDown() {
        // The screen goes, with the receivers it registered.
        HomeScreenBackgroundJobsTest.destroyStarted();
        stub.stop();
        RxJavaPlugins.reset();
        CallSessionProvider.getInstance().reset();
        UserSession.getInstance().setUserProfile(null);
    }

    private JSONObject room() throws Exception {
        return stub.data().getJSONArray("rooms").getJSONObject(0);
    }

    private JSONArray placed() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        return stub.data().getJSONObject("calls").getJSONArray("placed");
    }

    private ContactsFragment content() {
        shadowOf(Looper.getMainLooper()).idle();
        return (ContactsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void joiningTheOwnRoomOpensItsChatAndLeavingEndsItsCall() throws Exception {
        activity.onClick(activity.findViewById(R.id.joinRoomId));
        ContactsFragment chat = content();
        assertEquals("room-alice", chat.getMessage().getWindowId());
        assertEquals("join", chat.getArguments().getString("actionString"));

        // The room's chat is open already: it stays, refreshed.
        activity.joinRoom("room-alice", "Alice Example");
        assertSame(chat, content());

        // In the room's call: the button leaves it, here and on the server.
        room().put("active", true);
        activity.onClick(activity.findViewById(R.id.joinRoomId));
        assertFalse(room().getBoolean("active"));
        assertFalse(RoomCallManager.getInstance().isRoomActive("room-alice"));
    }

    @Test
    public void myRoomMenuCallsCopiesAndMailsTheRoom() throws Exception {
        ApiClient.getInstance().fetchAll();
        activity.onMenuItemClick(new RoboMenuItem(R.id.video_call));
        activity.onMenuItemClick(new RoboMenuItem(R.id.voice_call).setIntent(new Intent().putExtra("callingNumber", "7000")));
        assertEquals("+15550109000", placed().getJSONObject(0).getString("number"));
        assertEquals("2", placed().getJSONObject(0).getString("type"));
        assertEquals("7000", placed().getJSONObject(1).getString("number"));
        assertEquals("1", placed().getJSONObject(1).getString("type"));

        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        activity.onMenuItemClick(new RoboMenuItem(R.id.copyMyRoomInvitation));
        assertEquals(room().getString("invitation"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.onMenuItemClick(new RoboMenuItem(R.id.copyGuestJoinLink));
        assertEquals(room().getString("guestLink"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.onMenuItemClick(new RoboMenuItem(R.id.emailMyRoomInvitation));
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(room().getString("invitation"), mail.getStringExtra(Intent.EXTRA_TEXT));

        // No invitation on the server: nothing to copy or mail.
        room().put("invitation", "");
        ApiClient.getInstance().fetchAll();
        activity.onMenuItemClick(new RoboMenuItem(R.id.emailMyRoomInvitation));
        assertEquals(activity.getString(R.string.unable_to_process), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressOnTheCallRoomButtonCallsMyRoom() throws Exception {
        ApiClient.getInstance().fetchAll();
        activity.onLongClick(activity.findViewById(R.id.callRoomId));
        assertEquals("+15550109000", placed().getJSONObject(0).getString("number"));
        assertEquals("4097", placed().getJSONObject(0).getString("type"));
    }
}
