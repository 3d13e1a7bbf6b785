package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.xsilibrary.model.XsiContact;
import com.cisco.uc.Conversation;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.conversation.ConversationController;
import org.belrito.iris.datamodel.Conversation2;
import org.belrito.iris.datamodel.MenuEntry;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.CallLogFragment;
import org.belrito.iris.fragments.ChatFragment;
import org.belrito.iris.fragments.ContactsFragment;
import org.belrito.iris.fragments.MessagesFragment;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.UserSession;
import org.belrito.iris.util.Preferences;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The chat as the home screen runs it: sign-in, pushes, network changes and conversations, and the chat screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenChatTest {
    private HomeScreenActivity activity;

    @Before
    public void setUp() throws Exception {
        HomeScreenSessionTest.reset();
        HomeScreenSessionTest.storeSession("secret");
    }

    @After
    public void tearDown() {
        HomeScreenBackgroundJobsTest.destroyStarted();
        HomeScreenSessionTest.stub.stop();
    }

    /** The README's start: the stored session signs in (the chat with it). */
    private void start() throws Exception {
        activity = HomeScreenSessionTest.launch(new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void chatSignsInAsTheSessionsUserAndSignOutLogsItOut() throws Exception {
        start();
        push("m1", "alice@example.com", "room-0", "Sent from my desk", 1);
        push("m2", "u-ann", "room-1", "Hi", 2);
        HomeScreenSessionTest.settle(() -> "Hi".equals(text()));
        assertEquals("Ann Lee", title());
        assertEquals("her own message counts not", 1, notification().number);

        activity.onDrawerItemClicked(new MenuEntry(1021, 0, 0));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Bob signs in next on this phone: Bo Chan is his chat account.
        HomeScreenSessionTest.stub.data().getJSONArray("users").put(new JSONObject()
                .put("user", "bob").put("password", "pw").put("profile", new JSONObject().put("userId", "bob@example.com")));
        HomeScreenSessionTest.stub.data().getJSONObject("chat").getJSONArray("accounts").getJSONObject(2).put("user", "bob");
        UserSession.fastLoginStarted.set(false);
        HomeScreenSessionTest.storeSession("pw");
        Preferences.putString(ApiClient.KEY_USER, "bob");
        start();
        push("m3", "u-bo", "room-2", "Mine", 3);
        push("m4", "u-ann", "room-3", "Hello Bob", 4);
        HomeScreenSessionTest.settle(() -> "Hello Bob".equals(text()));
        assertEquals(1, notification().number);
    }

    @Test
    public void refusedTokenSignsNoChatIn() throws Exception {
        HomeScreenSessionTest.stub.data().getJSONObject("chat").getJSONArray("accounts").getJSONObject(0).remove("user");
        start();
        push("m1", "u-ann", "room-1", "Hi", 1);
        HomeScreenSessionTest.settle(() -> notification() != null);
        assertNull(notification());
    }

    @Test
    public void pushesFromTwoPeopleMakeTwoConversationsAndOneNotification() throws Exception {
        start();
        push("m1", "u-ann", "room-1", "Hi <b>there</b>", 1);
        HomeScreenSessionTest.settle(() -> notification() != null);
        assertEquals("Ann Lee", title());
        assertEquals("Hi there", text());
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(notification().getChannelId()));
        push("m2", "u-bo", "room-2", "Lunch?", 2);
        HomeScreenSessionTest.settle(() -> "Lunch?".equals(text()));
        assertEquals("Bo Chan", title());
        assertEquals(2, notification().number);

        // Repeated, then malformed (refused; the signed-in chat is kept, not reconnected and emptied).
        push("m1", "u-ann", "room-1", "Hi <b>there</b>", 1);
        Bundle malformed = new Bundle();
        malformed.putString("d", "{");
        broadcast(malformed);
        push("m3", "u-bo", "room-2", "At noon", 3);
        HomeScreenSessionTest.settle(() -> "At noon".equals(text()));
        assertEquals(2, notification().number);
        assertEquals(Arrays.asList("Ann Lee (1)\nHi there", "Bo Chan (2)\nAt noon"), rows(activity));
    }

    @Test
    public void losingAndRegainingTheNetworkReachesTheChatAndTheScreen() throws Exception {
        start();
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager network = shadowOf(manager);
        NetworkInfo connected = manager.getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        activity.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.network_error_bar).getVisibility());
        // Offline, the chat cannot fetch a pushed message; back online it does.
        push("m1", "u-ann", "room-1", "Are you there?", 1);
        idle();
        assertNull(notification());
        network.setActiveNetworkInfo(connected);
        activity.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        HomeScreenSessionTest.settle(() -> notification() != null);
        assertEquals("Are you there?", text());
        assertEquals(View.GONE, activity.findViewById(R.id.network_error_bar).getVisibility());
    }

    @Test
    public void createdConversationsAreListedUntilRemoved() throws Exception {
        start();
        ConversationController chat = ConversationController.getInstance();
        List<Conversation> created = new ArrayList<>();
        chat.createChat(null, "ann@example.org", created::add);
        chat.createGroupConversation("Lunch", new String[] {"u-ann", "u-bo"}, "https://conversations.example.net/conversations/lunch", created::add);
        assertEquals(Arrays.asList("Ann Lee", "Lunch"), rows(activity));
        assertEquals("lunch", created.get(1).getConversationId());

        chat.removeConversation("lunch");
        assertEquals(Arrays.asList("Ann Lee"), rows(activity));
        assertTrue(chat.hasConversation("lunch"));
        assertTrue(chat.isHidden("lunch"));
    }

    @Test
    public void opensMessagesNewChatsDetailsAndTheCommonDialog() throws Exception {
        start();
        MessageBean message = new MessageBean("m1", "room-1", "chat", "Ann", "me", "me", "Hi", "Ann", 1, false, "", "", 1, 1);
        activity.openMessage(message);
        idle();
        Fragment details = content();
        assertTrue(details instanceof ContactsFragment);
        assertSame(message, details.getArguments().getSerializable("message"));

        XsiContact ann = new XsiContact();
        ann.setUserId("ann@example.org");
        activity.startNewChat(true, new ArrayList<>(Collections.singletonList(ann)), 2, "shared text");
        idle();
        Bundle args = content().getArguments();
        assertTrue(content() instanceof CallLogFragment);
        assertEquals(2, args.getInt("chat_type"));
        assertEquals("shared text", args.getString("shared_text"));
        assertTrue(args.getBoolean(activity.getString(R.string.from_fab)));

        Bundle contact = new Bundle();
        activity.showContactDetails(contact);
        Bundle common = new Bundle();
        common.putInt("fragmentId", 2010);
        activity.showCommonDialog(common);
        idle();
        FragmentManager fm = activity.getSupportFragmentManager();
        assertTrue(fm.findFragmentByTag("ContactDetailDialogFragment") != null);
        assertEquals(2010, ((ChatFragment) fm.findFragmentByTag("CommonDialogFragment")).getArguments().getInt("fragmentId"));
    }

    @Test
    public void mucInvitePushShowsItsDialog() throws Exception {
        start();
        Bundle message = new Bundle();
        message.putString("type", "MucInvite");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(activity.getString(R.string.gcm_broadcast_event_name)).putExtra("message", message));
        idle();
        assertEquals(activity.getString(R.string.muc_invite_message),
                dialogMessage());

        message.putString("type", "MUC_JOIN_REJECTED");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(activity.getString(R.string.gcm_broadcast_event_name)).putExtra("message", message));
        idle();
        assertEquals(activity.getString(R.string.muc_join_rejected_message),
                dialogMessage());
    }

    @Test
    public void newTextPushSyncsMessages() throws Exception {
        start();
        Bundle message = new Bundle();
        message.putString("type", "NewText");
        broadcast(message);
        HomeScreenSessionTest.settle(() -> Preferences.getLastSyncTime() > 0);
        assertEquals(1700000000000L, Preferences.getLastSyncTime());
    }

    @Test
    public void ownProfileOpensFromTheSideMenu() throws Exception {
        start();
        activity.onDrawerItemClicked(new MenuEntry(1032, 0, 0));
        idle();
        Fragment profile = content();
        assertTrue(profile instanceof MessagesFragment);
        assertEquals("alice@example.com", profile.getArguments().getString("contactId"));
    }

    @Test
    public void conversationChangeUpdatesTheNotificationPanel() throws Exception {
        start();
        activity.onConversationChanged(new Conversation2("Ann Lee", 1012));
        idle();
        assertEquals("Ann Lee", ((TextView) activity.findViewById(R.id.notification)).getText().toString());
    }

    /** A chat push as the push service delivers it: the comment in the "d" entry. */
    public static void push(String id, String sender, String room, String text, int minute) throws Exception {
        JSONObject d = new JSONObject().put("id", id).put("encryptionKeyUrl", "kms://keys/1")
                .put("published", "2024-01-02T03:0" + minute + ":00.000Z")
                .put("actor", new JSONObject().put("entryUUID", sender))
                .put("object", new JSONObject().put("objectType", "comment").put("displayName", text))
                .put("target", new JSONObject().put("id", "https://conversations.example.net/conversations/" + room));
        Bundle message = new Bundle();
        message.putString("d", d.toString());
        broadcast(message);
    }

    private static void broadcast(Bundle message) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(
                RuntimeEnvironment.getApplication().getString(R.string.gcm_broadcast_event_name)).putExtra("message", message));
        idle();
    }

    public static Notification notification() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(15001);
    }

    public static String title() {
        return String.valueOf(shadowOf(notification()).getContentTitle());
    }

    public static String text() {
        Notification notification = notification();
        return notification == null ? null : String.valueOf(shadowOf(notification).getContentText());
    }

    /** The rows of the chat's conversation list, as it shows them. */
    public static List<String> rows(HomeScreenActivity activity) {
        ListFragment list = (ListFragment) ConversationController.getInstance().getFragment();
        activity.getSupportFragmentManager().beginTransaction().add(list, null).commitNow();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            ViewGroup row = (ViewGroup) list.getListAdapter().getView(i, null, list.getListView());
            rows.add(((TextView) row.getChildAt(1)).getText().toString());
        }
        return rows;
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
