package org.belrito.iris.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.belrito.android.common.app.AppManager;
import com.belrito.android.common.chat.ConversationRecord;
import com.belrito.android.umslibrary.model.MUCParticipant;
import com.cisco.uc.Contact;
import com.cisco.uc.Conversation;
import com.cisco.uc.Message;
import com.cisco.uc.SearchResult;

import org.belrito.iris.activity.HomeScreenSessionTest;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.listener.ConversationListener;
import org.belrito.iris.managers.CallSessionProvider;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Preferences;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ConversationControllerTest {
    private StubServer stub;
    private ConversationController controller;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        java.lang.reflect.Field field = ConversationController.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        stub = StubServer.start();
        controller = ConversationController.getInstance();
        credentials("tok-me");
    }

    @After
    public void tearDown() {
        controller.logout();
        stub.stop();
    }

    @Test
    public void connectsWithStoredValuesAndLogsOut() {
        connect();
        assertEquals("u-me", controller.getUserId());

        controller.logout();
        assertNull(Preferences.getInstance().getAccessToken());
        assertNull(controller.getUserId());
    }

    @Test
    public void missingOrRefusedCredentialsReportLoginFailure() {
        Preferences.getInstance().clear();
        controller.connect(() -> events.add("failed"));
        assertEquals(Arrays.asList("failed"), events);

        controller.logout();
        events.clear();
        credentials("tok-unknown");
        controller.connect(() -> events.add("failed"));
        waitFor(() -> !events.isEmpty());
        assertEquals(Arrays.asList("failed"), events);
    }

    @Test
    public void newMessageRaisesChatNotificationThatOpensTheThread() throws Exception {
        connect();
        assertTrue(controller.handlePushData(push("m1", "u-ann", "Ann Lee", "room-1")));
        idle();

        NotificationManager manager = (NotificationManager) AppUtils.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(15001);
        assertEquals("Ann Lee", shadowOf(notification).getContentTitle());
        assertEquals(1, notification.number);
        Intent launch = ((ShadowPendingIntent) shadowOf(notification.contentIntent)).getSavedIntent();
        assertEquals("room-1", launch.getStringExtra("threadId"));
        assertEquals("groupchat", launch.getStringExtra("launch-type"));
        assertEquals("message", launch.getStringExtra("launch-action"));
        assertNotNull("mentions of the sender resolve", AppManager.getInstance().findContact("u-ann"));

        // Reading the conversation takes the notification away.
        controller.clearUnread("room-1");
        controller.mergeWithConversations(null);
        assertNull(shadowOf(manager).getNotification(15001));
    }

    @Test
    public void conversationsBecomeTitledSortedBeans() {
        connect();
        Person me = new Person("u-me", "me@example.org", "Pat Doe");
        Person ann = new Person("u-ann", "ann@example.org", "Ann Lee");
        Person bo = new Person("u-bo", "bo@example.org", "Bo Chan");
        MessageBean outbound = controller.toMessageBean(record(new Conv("c1", true, 300, me, ann), new Msg("m1", me, "Hi <b>Ann</b>"), false));
        assertEquals("Ann Lee", outbound.getTo());
        assertEquals("Hi Ann", outbound.getBody());
        assertTrue(outbound.isSender());
        assertEquals(2, outbound.getMessageViewType());

        MessageBean inbound = controller.toMessageBean(record(new Conv("c2", false, 100, me, ann, bo), new Msg("m2", bo, "Yo"), true));
        assertEquals("Bo Chan", inbound.getFrom());
        assertEquals("me@example.org", inbound.getTo());
        assertFalse(inbound.isSender());
        assertEquals(4, inbound.getMessageViewType());
        assertEquals("groupchat", inbound.getType());
        assertEquals("Ann + Bo", controller.buildTitle(record(new Conv("c2", false, 100, me, ann, bo), null, false)));

        MessageBean empty = controller.toMessageBean(record(new Conv("c3", true, 200, me, new Person("u-x", "x@example.org", null)), null, false));
        assertEquals("", empty.getBody());
        assertEquals(2, empty.getMessageViewType());
        assertEquals("Unknown", empty.getTo());

        List<MessageBean> sorted = controller.mergeWithConversations(new ArrayList<>(Arrays.asList(inbound, outbound, empty)));
        assertSame(outbound, sorted.get(0));
        assertSame(empty, sorted.get(1));
        assertSame(inbound, sorted.get(2));
    }

    @Test
    public void burstOfUpdatesGivesOneRefreshAndOneReplay() throws Exception {
        controller.setConversationListener(listener());
        for (int i = 0; i < 5; i++) {
            controller.onConversationUpdated();
        }
        assertEquals(Arrays.asList("changed"), events);
        Thread.sleep(1500);
        assertEquals(Arrays.asList("changed", "changed"), events);
    }

    @Test
    public void searchResultsBecomeBeansWithTheStoredUnreadFlag() throws Exception {
        connect();
        controller.handlePushData(push("m1", "u-ann", "Ann Lee", "room-1"));
        idle();
        List<List<MessageBean>> found = new ArrayList<>();
        controller.setConversationListener(new Listener() {
            @Override
            public void onSearchResults(String keyword, ArrayList<MessageBean> results) {
                found.add(results);
            }
        });

        controller.onSearchResults("ann", new SearchResult[] {result("m1", "room-1"), result("nothing", "gone")});
        assertEquals(1, found.get(0).size());
        assertEquals("room-1", found.get(0).get(0).getWindowId());
        assertEquals(4, found.get(0).get(0).getMessageViewType());

        controller.clearUnread("room-1");
        controller.onSearchResults("ann", new SearchResult[] {result("room-1", "m1")});
        assertEquals(2, found.get(1).get(0).getMessageViewType());
    }

    @Test
    public void participantsAreListedAddedInvitedAndLeft() throws Exception {
        connect();
        controller.handlePushData(push("m1", "u-ann", "Ann Lee", "room-1"));
        idle();
        controller.setParticipantListener(new ParticipantListener() {
            @Override
            public void onParticipantAdded(String windowId, MUCParticipant participant) {
                events.add("added " + windowId);
            }

            @Override
            public void onParticipantInvited(String convId, String participant) {
                events.add("invited " + participant);
            }
        });

        controller.sendParticipantList("room-1");
        assertEquals(Arrays.asList("added room-1", "added room-1"), events);
        events.clear();
        controller.addParticipants("room-1", new ArrayList<>(Arrays.asList("bo@example.org")));
        controller.addParticipants("no-room", new ArrayList<>(Arrays.asList("bo@example.org")));
        controller.inviteParticipant("room-1", "cy@example.org");
        assertEquals(Arrays.asList("added room-1", "invited cy@example.org"), events);
        assertEquals(3, controller.getTotalCount());

        controller.leaveConversation("room-1");
        assertFalse(controller.hasConversation("room-1"));
    }

    @Test
    public void ownAvatarIsUploadedReportedOnceAndCached() {
        connect();
        Bitmap avatar = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        controller.uploadAvatar(avatar);
        controller.setAvatarListener(() -> events.add("avatar"));
        controller.setAvatarListener(null);
        controller.onAvatarUpdated("u-me", avatar);
        assertEquals(Arrays.asList("avatar"), events);
        assertSame(avatar, controller.getCachedAvatar("u-me"));
        assertSame(avatar, controller.getAvatar("u-me"));
        assertNull(controller.getCachedAvatar("u-ann"));
    }

    @Test
    public void contactsFoundByIdThenStoredNumberThenOneDirectorySearchPerNumber() throws Exception {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        Preferences.putString("uServerAdd", stub.url());
        HomeScreenSessionTest.storeToken();
        try {
            // Unknown: the directory is searched by number; the entry found is then known by its id.
            assertNull(controller.getContact("alice", "+15550102000"));
            idle();
            assertEquals("Alice Moss", controller.getContact("alice", "+15550102000").getDisplayName());

            // A number the directory lacks is not searched again until logout.
            assertNull(controller.getContact("carol", "+15550104000"));
            idle();
            stub.data().getJSONArray("directory").put(new JSONObject().put("number", "+15550104000").put("userId", "carol").put("name", "Carol Lin"));
            assertNull(controller.getContact("carol", "+15550104000"));
            idle();
            assertNull(controller.getContact("carol", "+15550104000"));
            controller.logout();
            Preferences.putString("uServerAdd", stub.url());
            HomeScreenSessionTest.storeToken();
            controller.getContact("carol", "+15550104000");
            idle();
            assertEquals("Carol Lin", controller.getContact("carol", "+15550104000").getDisplayName());

            // A device contact with the id as email: its stored phone number finds the contact.
            RoboCursor emails = new RoboCursor();
            emails.setResults(new Object[][] {{"7"}});
            RoboCursor phones = new RoboCursor();
            phones.setResults(new Object[][] {{"+15550105000"}});
            shadowOf(AppUtils.getAppContext().getContentResolver()).setCursor(Email.CONTENT_URI, emails);
            shadowOf(AppUtils.getAppContext().getContentResolver()).setCursor(Phone.CONTENT_URI, phones);
            Contact2 dee = new Contact2();
            CallSessionProvider.getInstance().cacheContact(dee, "+15550105000");
            assertSame(dee, controller.getContact("dee@example.org", "+15550105000"));
        } finally {
            RxJavaPlugins.reset();
            CallSessionProvider.getInstance().reset();
        }
    }

    private void connect() {
        controller.connect(() -> events.add("failed"));
        waitFor(() -> controller.getUserId() != null && controller.getUserId().equals("u-me"));
        events.clear();
    }

    private void credentials(String token) {
        Preferences.putString("clientId", "client");
        Preferences.putString("clientSecret", "secret");
        Preferences.putString("accessToken", token);
        Preferences.putString("ciUrl", stub.url());
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static HashMap<String, String> push(String id, String senderId, String sender, String room) throws Exception {
        JSONObject d = new JSONObject().put("id", id).put("encryptionKeyUrl", "kms://keys/1").put("published", "2024-01-02T03:04:05.006Z")
                .put("actor", new JSONObject().put("entryUUID", senderId))
                .put("object", new JSONObject().put("objectType", "comment").put("displayName", sender))
                .put("target", new JSONObject().put("id", "https://conversations.test/conversations/" + room));
        return new HashMap<>(Collections.singletonMap("d", d.toString()));
    }

    private static SearchResult result(String itemId, String secondaryId) {
        return new SearchResult() {
            @Override public String getItemId() { return itemId; }
            @Override public String getSecondaryId() { return secondaryId; }
        };
    }

    private ConversationListener listener() {
        return new Listener();
    }

    private static ConversationRecord record(Conversation conversation, Message last, boolean unread) {
        ConversationRecord record = new ConversationRecord();
        record.setConversation(conversation);
        record.setLastMessage(last);
        record.setUnread(unread);
        return record;
    }

    private class Listener implements ConversationListener {
        @Override public void onConversationsChanged() { events.add("changed"); }
        @Override public void onSearchResults(String keyword, ArrayList<MessageBean> results) { }
        @Override public void onUnreadChanged(int count) { }
        @Override public void onDataRefreshed() { }
    }

    private static class Person implements Contact {
        final String id, email, name;

        Person(String id, String email, String name) {
            this.id = id;
            this.email = email;
            this.name = name;
        }

        @Override public String getContactId() { return id; }
        @Override public String getEmail() { return email; }
        @Override public String getDisplayName() { return name; }
    }

    private static class Conv implements Conversation {
        final String id;
        final boolean oneToOne;
        final long time;
        final List<Contact> contacts;

        Conv(String id, boolean oneToOne, long time, Contact... contacts) {
            this.id = id;
            this.oneToOne = oneToOne;
            this.time = time;
            this.contacts = Arrays.asList(contacts);
        }

        @Override public String getConversationId() { return id; }
        @Override public List<Contact> getContactList() { return contacts; }
        @Override public boolean getOneToOne() { return oneToOne; }
        @Override public Date getLastReadableActivityDate() { return new Date(time); }
        @Override public String getTitle() { return null; }
    }

    private static class Msg implements Message {
        final String id, text;
        final Contact contact;

        Msg(String id, Contact contact, String text) {
            this.id = id;
            this.contact = contact;
            this.text = text;
        }

        @Override public String getMessageId() { return id; }
        @Override public Contact getContact() { return contact; }
        @Override public String getMessageText() { return text; }
        @Override public int getType() { return 1; }
    }
}
