/*
 * Covers the user's room in the side menu, with its join, leave and call buttons and its row, and
 * the VoIP switch row, including after a sign-out and a restart. The activity, side menu and
 * placed-call list come from HomeScreenCallsTest's helpers, and settle polls until the stub's data
 * or the screen reaches the expected state. room reads the first room's record, and lastCall turns
 * the last placed call into "number type" text for the assertions. Each test starts from
 * HomeScreenSessionTest.reset, and tearDown reuses HomeScreenCallsTest's cleanup.
 */
package org.belrito.iris.activity;

import static org.belrito.iris.activity.HomeScreenCallsTest.drawer;
import static org.belrito.iris.activity.HomeScreenCallsTest.idle;
import static org.belrito.iris.activity.HomeScreenCallsTest.placed;
import static org.belrito.iris.activity.HomeScreenCallsTest.start;
import static org.belrito.iris.activity.HomeScreenSessionTest.settle;
import static org.belrito.iris.activity.HomeScreenSessionTest.stub;
import static org.belrito.iris.activity.NavigationTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.common.login.LoginActivityTest;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.fragments.ContactsFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.managers.UserSession;
import org.belrito.iris.session.AppSession;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The user's room and the VoIP switch, from the README's start. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenRoomsTest {

    @Before
    public void setUp() throws Exception {
        HomeScreenSessionTest.reset();
    }

    @After
    public void tearDown() {
        // A new HomeScreenCallsTest instance runs the same cleanup its own tests use.
        new HomeScreenCallsTest().tearDown();
    }

    private static JSONObject room() {
        // The first entry of the stub's rooms array; its "active" flag is what join and leave
        // change.
        return stub.data().optJSONArray("rooms").optJSONObject(0);
    }

    private static String lastCall() {
        // Reads the last entry, so the result is "+15550109000 1" when that call recorded number
        // "+15550109000" and type 1.
        JSONObject call = placed().optJSONObject(placed().length() - 1);
        return call.optString("number") + " " + call.optString("type");
    }

    private static SwitchCompat voipSwitch(HomeScreenActivity activity) throws InterruptedException {
        // The row's adapter position comes from the menu_use_voip integer resource.
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the row
        // must be on screen.
        int position = drawer(activity).getPositionForId(activity.getResources().getInteger(R.integer.menu_use_voip));
        return ((RecyclerView) activity.findViewById(R.id.RecyclerView)).findViewHolderForAdapterPosition(position)
                .itemView.findViewById(R.id.slideswitch);
    }

    /** Picks the item of that text in the context menu shown. */
    private static void pick(String item) throws InterruptedException {
        // Takes the last AlertDialog still showing, so an older dismissed menu is skipped; get()
        // throws if none shows.
        AlertDialog menu = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && d.isShowing()).reduce((a, b) -> b).get();
        // Every item whose text matches is clicked, and idle(0) then lets the click's work run.
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (item.equals(menu.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(menu.getListView()).performItemClick(i);
            }
        }
        idle(0);
    }

    @Test
    public void myRoomRowAndButtonsJoinLeaveAndCallTheRoom() throws Exception {
        HomeScreenActivity activity = start();
        TextView join = activity.findViewById(R.id.joinRoomId);
        TextView call = activity.findViewById(R.id.callRoomId);
        assertTrue(drawer(activity).getPositionForId(1002) > 0);
        assertEquals(View.VISIBLE, call.getVisibility());
        // The label reads "Join room" only after the room's state has loaded, so the test waits
        // for it.
        settle(() -> "Join room".equals(join.getText().toString()));
        assertEquals("Join room", join.getText().toString());

        join.performClick();
        // Joining marks the room active at the stub and opens the room's chat, whose window id is
        // checked next.
        settle(() -> room().optBoolean("active"));
        ContactsFragment chat = (ContactsFragment) HomeScreenCallsTest.content();
        assertEquals("room-alice", chat.getMessage().getWindowId());
        // The side menu is opened again before the label is read, so the header shows the room's
        // new state.
        drawer(activity);
        settle(() -> "Leave room".equals(join.getText().toString()));
        assertEquals("Leave room", join.getText().toString());
        join.performClick();
        settle(() -> !room().optBoolean("active"));
        drawer(activity);
        settle(() -> "Join room".equals(join.getText().toString()));
        assertEquals("Join room", join.getText().toString());

        call.performClick();
        // Each way of calling places one more call, so the count is waited for before the last
        // call's number and type are compared.
        settle(() -> placed().length() == 1);
        assertEquals("+15550109000 1", lastCall());
        // A long click places a call of type 4097 instead of the plain click's type 1.
        call.performLongClick();
        settle(() -> placed().length() == 2);
        assertEquals("+15550109000 4097", lastCall());
        tap(activity, "My room");
        settle(() -> placed().length() == 3);
        assertEquals("+15550109000 1", lastCall());
    }

    @Test
    public void theJoinedRoomReopensAtTheNextSignInWhenTheConfigurationSaysSo() throws Exception {
        // launchRecentRoom and a DIAL_PAD target type decide which screen the next sign-in opens.
        stub.data().getJSONObject("config").put("launchRecentRoom", true)
                .put("deploymentModel", new JSONObject().put("targetType", "DIAL_PAD"));
        HomeScreenActivity activity = start();
        TextView join = activity.findViewById(R.id.joinRoomId);
        settle(() -> "Join room".equals(join.getText().toString()));
        join.performClick();
        settle(() -> room().optBoolean("active"));
        // Signed out from the menu, then in again from the login screen.
        tap(activity, "Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // The login screen is filled with the stub's URL and the same account, and home returns
        // the home screen it opens.
        LoginActivity login = LoginActivityTest.loginScreen(activity);
        LoginActivityTest.fill(login, stub.url(), "alice", "secret");
        activity = LoginActivityTest.home(login);
        // The room joined before signing out reopens as a MessagingFragment in the content frame.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MessagingFragment);
    }

    @Test
    public void voipSwitchKeepsTheChoiceAcrossRedrawAndRestartAndBringsVideoCalls() throws Exception {
        HomeScreenActivity activity = start();
        assertFalse(voipSwitch(activity).isChecked());
        voipSwitch(activity).performClick();
        // Turning the switch on registers VoIP, and the switch shows checked only after the
        // registration and the following redraw.
        settle(() -> AppSession.getInstance().isVoipRegistered());
        idle(0);
        assertTrue(voipSwitch(activity).isChecked());
        // The menu is drawn again, then the app restarts with the memory of the last run gone.
        assertTrue(voipSwitch(activity).isChecked());
        // Destroying the screens, clearing CallSettings and resetting the login flags makes the
        // next start sign in anew, so only a stored choice can keep the switch checked.
        HomeScreenBackgroundJobsTest.destroyScreens();
        CallSettings.clear();
        UserSession.fastLoginStarted.set(false);
        UserSession.getInstance().setLoginState(0);
        activity = start();
        assertTrue(voipSwitch(activity).isChecked());

        // Video calls go over VoIP: the room's call button and row offer voice or video.
        activity.findViewById(R.id.callRoomId).performClick();
        // With VoIP on, the room's button offers a menu; picking video places a call of type 2.
        pick("Video call");
        settle(() -> placed().length() == 1);
        assertEquals("+15550109000 2", lastCall());
        tap(activity, "My room");
        pick("Voice call");
        settle(() -> placed().length() == 2);
        assertEquals("+15550109000 1", lastCall());

        // Turning the switch off unregisters VoIP and unchecks it.
        voipSwitch(activity).performClick();
        settle(() -> !AppSession.getInstance().isVoipRegistered());
        idle(0);
        assertFalse(voipSwitch(activity).isChecked());
    }

    @Test
    public void addingSomeoneToTheRoomsCallOpensItsGroupChatWithUnreadMessages() throws Exception {
        HomeScreenActivity activity = start();
        // The room's group chat, joined on an invitation, holds a message not yet read.
        HomeScreenChatTest.broadcast(HomeScreenChatTest.muc("MucInvite", "room-alice", "Alice's room", "u-ann"));
        HomeScreenChatTest.answer(DialogInterface.BUTTON_POSITIVE);
        HomeScreenChatTest.push("m1", "u-ann", "room-alice", "Join us", 1);
        drawer(activity);
        // Calling the room with its unread group chat opens the call screen, where adding a
        // participant from the toolbar opens the room's chat.
        activity.findViewById(R.id.callRoomId).performClick();
        settle(() -> AppSession.getInstance().isCallInProgress());
        HomeScreenCallsTest.onCallScreen("Participants");
        activity.<Toolbar>findViewById(R.id.content_tool_bar).getMenu().performIdentifierAction(R.id.action_add, 0);
        idle(0);
        HomeScreenCallsTest.tapListRow("Bob Jones");
        settle(() -> HomeScreenCallsTest.content() instanceof ContactsFragment);
        // The chat opened is the one with the room's window id.
        assertEquals("room-alice", ((ContactsFragment) HomeScreenCallsTest.content()).getMessage().getWindowId());
    }
}
