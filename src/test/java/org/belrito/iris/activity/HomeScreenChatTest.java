/*
 * Drives the home screen activity under Robolectric through its chat features, from sign-in to the
 * screens the chat opens. Each test builds the activity from a stored session, then feeds chat
 * pushes and group-chat messages through the local broadcast named by gcm_broadcast_event_name. It
 * then reads the result from the posted notification, the conversation list rows, the open
 * conversation's message list and the dialogs shown. Setup, teardown and waiting rely on
 * HomeScreenSessionTest's shared stub server, whose data a test may edit before start to change
 * the chat accounts or config the sign-in sees. Most steps end by idling the main looper, and work
 * done on the chat engine's own thread is awaited through HomeScreenSessionTest.settle with a
 * condition.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.common.chat.ClientManager;
import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.common.login.LoginActivityTest;
import com.belrito.android.common.span.GroupMentionSpan;
import com.belrito.android.common.span.PersonMentionSpan;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.fragments.ContactsFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.fragments.ParticipantsFragment;
import org.belrito.iris.push.IMHeadService;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The chat as the home screen runs it: sign-in, pushes, network changes and conversations, and the chat screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenChatTest {
    /**
     * The activity under test, set by start or by a test that builds it itself; content, avatar,
     * tapRow and participants read this field, so they work only after it is set.
     */
    private HomeScreenActivity activity;
    /**
     * Kept so tests can drive lifecycle steps after setup: pause, newIntent and resume in
     * tapNotification, and pause, stop, restart and resume in the chat head test.
     */
    private ActivityController<HomeScreenActivity> controller;

    @Before
    public void setUp() throws Exception {
        HomeScreenSessionTest.reset();
        // The stored session is what start signs in with; tests that edit the stub's chat accounts
        // or config do so after this and before start, so the sign-in sees the change.
        HomeScreenSessionTest.storeSession("secret");
    }

    @After
    public void tearDown() {
        // Runs after every test, failing ones included: the background jobs started during the
        // test are destroyed first, then the shared stub server is stopped.
        HomeScreenBackgroundJobsTest.destroyStarted();
        HomeScreenSessionTest.stub.stop();
    }

    /** The README's start: the stored session signs in (the chat with it, on the chat engine's own thread). */
    private void start() throws Exception {
        // setup() runs create, start, postCreate, resume and visible, so the activity is on screen
        // before launch is handed the controller.
        controller = Robolectric.buildActivity(HomeScreenActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = HomeScreenSessionTest.launch(controller);
        // The chat signs in off the main thread, so idling the looper is not enough; the test
        // waits until ClientManager stops reporting that it is connecting.
        HomeScreenSessionTest.settle(() -> !ClientManager.getInstance().isConnecting());
    }

    /** The user taps a notification while the app runs: its intent reaches the screen. */
    private void tapNotification(Intent intent) {
        // A notification tap on a running activity: the intent is delivered while paused, and the
        // resume lets the screen act on it.
        controller.pause().newIntent(intent).resume();
        // Idling posts the dialogs or navigation the intent starts before the caller asserts on
        // them.
        idle();
    }

    @Test
    public void chatSignsInAsTheSessionsUserAndSignOutLogsItOut() throws Exception {
        start();
        // The first push comes from the signed-in user's own address. Two pushes then give a
        // notification number of 1, because only the other person's message is counted.
        push("m1", "alice@example.com", "room-0", "Sent from my desk", 1);
        push("m2", "u-ann", "room-1", "Hi", 2);
        HomeScreenSessionTest.settle(() -> "Hi".equals(text()));
        assertEquals("Ann Lee", title());
        assertEquals("her own message counts not", 1, notification().number);

        // Sign-out goes through the menu and a platform AlertDialog, whose positive button
        // confirms; idling finishes the sign-out before the login screen is looked up.
        NavigationTest.tap(activity, activity.getString(R.string.menu_title_sign_out));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Bob signs in next on this phone, on the login screen: Bo Chan is his chat account.
        HomeScreenSessionTest.stub.data().getJSONObject("chat").getJSONArray("accounts").getJSONObject(2).put("user", "bob");
        // The login screen is reached from the signed-out activity; fill and then home sign the
        // next user in, which must sign the chat in again with that user's account.
        LoginActivity login = LoginActivityTest.loginScreen(activity);
        LoginActivityTest.fill(login, null, "bob", "pw");
        LoginActivityTest.home(login);
        // m3 comes from the new user's own chat id and m4 from someone else. A number of 1 shows
        // the count starts over for the new user and still skips their own message.
        push("m3", "u-bo", "room-2", "Mine", 3);
        push("m4", "u-ann", "room-3", "Hello Bob", 4);
        HomeScreenSessionTest.settle(() -> "Hello Bob".equals(text()));
        assertEquals(1, notification().number);
    }

    @Test
    public void refusedTokenSignsNoChatIn() throws Exception {
        // With the first chat account's user removed from the stub, the chat sign-in for this
        // session does not succeed.
        HomeScreenSessionTest.stub.data().getJSONObject("chat").getJSONArray("accounts").getJSONObject(0).remove("user");
        start();
        push("m1", "u-ann", "room-1", "Hi", 1);
        // This condition is expected never to hold; the assertion after it is the real check that
        // the push posted no notification.
        HomeScreenSessionTest.settle(() -> notification() != null);
        assertNull(notification());
    }

    @Test
    public void pushesFromTwoPeopleMakeTwoConversationsAndOneNotification() throws Exception {
        start();
        // The pushed text carries markup, and the notification shows it stripped: "Hi
        // <b>there</b>" becomes "Hi there".
        push("m1", "u-ann", "room-1", "Hi <b>there</b>", 1);
        HomeScreenSessionTest.settle(() -> notification() != null);
        assertEquals("Ann Lee", title());
        assertEquals("Hi there", text());
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // The notification must name a channel that the NotificationManager knows; an unknown
        // channel id would return null here.
        assertNotNull(manager.getNotificationChannel(notification().getChannelId()));
        push("m2", "u-bo", "room-2", "Lunch?", 2);
        HomeScreenSessionTest.settle(() -> "Lunch?".equals(text()));
        assertEquals("Bo Chan", title());
        // Two senders make two conversations but still one notification, whose number is 2.
        assertEquals(2, notification().number);

        // Repeated, then malformed or no complete comment (refused; the signed-in chat is kept, not reconnected and emptied).
        push("m1", "u-ann", "room-1", "Hi <b>there</b>", 1);
        // Builds refused variants of a valid comment: one without its encryptionKeyUrl and one
        // whose object type is not "comment".
        JSONObject noKey = comment("m7", "u-ann", "room-1", "No key", 7);
        noKey.remove("encryptionKeyUrl");
        JSONObject notComment = comment("m8", "u-ann", "room-1", "Not a comment", 8);
        notComment.getJSONObject("object").put("objectType", "activity");
        // Four bad payloads go out in the "d" entry as push sends them: text that is not JSON, the
        // two variants above, and a comment with an empty id.
        for (String d : new String[] {"{", noKey.toString(), notComment.toString(), comment("", "u-ann", "room-1", "No id", 9).toString()}) {
            Bundle malformed = new Bundle();
            malformed.putString("d", d);
            broadcast(malformed);
        }
        // If any refused or repeated push had been taken in, Ann's row would count more than 1.
        // After m3, Bo's row shows (2) and Ann's (1), three messages in all, yet the number stays
        // 2: it counts conversations with unread messages.
        push("m3", "u-bo", "room-2", "At noon", 3);
        HomeScreenSessionTest.settle(() -> "At noon".equals(text()));
        assertEquals(2, notification().number);
        assertEquals(Arrays.asList("Bo Chan (2)\nAt noon", "Ann Lee (1)\nHi there"), rows(activity));
    }

    @Test
    public void inTheBackgroundAChatHeadShowsTheUnreadChatsAndOpensTheApp() throws Exception {
        start();
        push("m1", "u-ann", "room-1", "Hi", 1);
        push("m2", "u-bo", "room-2", "Lunch?", 2);
        HomeScreenSessionTest.settle(() -> "Lunch?".equals(text()));
        ShadowSettings.setCanDrawOverlays(true); // the user lets the app draw over other apps
        // Stopping the activity starts the chat head service. Robolectric only records started
        // services, so the test takes the recorded intent and runs the service itself.
        controller.pause().stop();
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // startCommand(0, 1) delivers the recorded intent with flags 0 and start id 1.
        IMHeadService service = Robolectric.buildService(IMHeadService.class, started).create().startCommand(0, 1).get();
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(WindowManager.class));
        // The head is the last view the service added to the window manager; its text 2 matches
        // the two unread chats pushed before the stop.
        TextView head = (TextView) windows.getViews().get(windows.getViews().size() - 1);
        assertEquals("2", head.getText().toString());
        head.performClick();
        assertEquals(HomeScreenActivity.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Bringing the activity back to the foreground stops the head service: the next stopped
        // service is the one started on stop.
        controller.restart().resume();
        assertEquals(started.getComponent(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent());
    }

    @Test
    public void losingAndRegainingTheNetworkReachesTheChatAndTheScreen() throws Exception {
        start();
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager network = shadowOf(manager);
        // The connected network info is kept so it can be restored later; the shadow accepts null
        // as no active network.
        NetworkInfo connected = manager.getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        // The test sends CONNECTIVITY_ACTION itself after each change, so the app learns that the
        // network state moved.
        activity.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.network_error_bar).getVisibility());
        // Offline, the chat cannot fetch a pushed message; back online it does.
        push("m1", "u-ann", "room-1", "Are you there?", 1);
        idle();
        // Idling is enough here: while offline the chat fetches nothing, so nothing is left to
        // wait for.
        assertNull(notification());
        network.setActiveNetworkInfo(connected);
        activity.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Coming back online must make the chat fetch the held push, and settle waits because that
        // fetch runs on the chat thread.
        HomeScreenSessionTest.settle(() -> notification() != null);
        assertEquals("Are you there?", text());
        assertEquals(View.GONE, activity.findViewById(R.id.network_error_bar).getVisibility());
    }

    @Test
    public void theListPutsTheNewestFirstAndOpensAConversationThatFollowsTheChatAndSends() throws Exception {
        start();
        push("m1", "u-ann", "room-1", "Hi", 1);
        push("m2", "u-bo", "room-2", "Lunch?", 2);
        // Rows are newest first by published minute: Bo's minute 2 beats Ann's minute 1. Ann's m3
        // at minute 3 then moves her row to the top with a count of 2.
        assertEquals(Arrays.asList("Bo Chan (1)\nLunch?", "Ann Lee (1)\nHi"), rows(activity));
        push("m3", "u-ann", "room-1", "At noon?", 3);
        assertEquals(Arrays.asList("Ann Lee (2)\nAt noon?", "Bo Chan (1)\nLunch?"), rows(activity));

        // Row 1 is Bo's after the reorder.
        tapRow(1);
        assertEquals("Bo Chan", NavigationTest.title(activity)); // the chat's title: the other party
        ListView messages = content().requireView().findViewById(R.id.conversation_messages);
        assertEquals(Arrays.asList("Bo Chan: Lunch?"), shown(messages));
        push("m4", "u-bo", "room-2", "Or later", 4);
        // The open conversation picks up new pushes to its room without being reopened; settle
        // waits for the message to arrive through the chat thread.
        HomeScreenSessionTest.settle(() -> shown(messages).size() == 2);
        assertEquals(Arrays.asList("Bo Chan: Lunch?", "Bo Chan: Or later"), shown(messages));
        View chat = content().requireView();
        type(chat, R.id.conversation_text, " ", R.id.conversation_send); // an empty message is not sent
        type(chat, R.id.conversation_text, "See you", R.id.conversation_send);
        // A sent message shows at once in the open list, under the signed-in user's name.
        assertEquals(Arrays.asList("Bo Chan: Lunch?", "Bo Chan: Or later", "Alice Example: See you"), shown(messages));
        // Bo's row moves first as the newest, and it has no count because opening and replying
        // cleared his unread messages, while Ann's still shows (2).
        HomeScreenSessionTest.settle(() -> rows(activity).get(0).equals("Bo Chan\nSee you"));
        assertEquals(Arrays.asList("Bo Chan\nSee you", "Ann Lee (2)\nAt noon?"), rows(activity));
    }

    @Test
    public void onATabletTheMessagesAndTheConversationTappedInThemShowInTheSplitView() throws Exception {
        // The sw600dp qualifier selects the tablet layout: the messages screen sits inside
        // SplitViewFragment, and conversations open in that fragment's content_frame.
        RuntimeEnvironment.setQualifiers("sw600dp");
        // With RECENT_CALLS as the target type the landing page is not the messages screen, so the
        // test reaches it through the menu.
        HomeScreenSessionTest.stub.data().getJSONObject("config").getJSONObject("deploymentModel").put("targetType", "RECENT_CALLS");
        start();
        push("m1", "u-ann", "room-1", "Hi", 1);
        push("m2", "u-bo", "room-2", "Lunch?", 2);
        NavigationTest.tap(activity, activity.getString(R.string.menu_title_messages));
        FragmentManager split = activity.getSupportFragmentManager().findFragmentByTag("SplitViewFragment").getChildFragmentManager();
        // For each expected chat the loop looks for the row whose text starts with the chat's
        // first seven characters. For example, "Ann Lee: Hi" gives "Ann Lee", which matches the
        // row "Ann Lee (1)\nHi", so row order is never assumed.
        for (String chat : Arrays.asList("Ann Lee: Hi", "Bo Chan: Lunch?")) {
            ListView list = ((ListFragment) split.findFragmentByTag(MessagingFragment.TAG).getChildFragmentManager()
                    .findFragmentById(R.id.messages_conversations)).getListView();
            int row = 0;
            // As in rows, the second child of each row holds the name and the preview text.
            while (!((TextView) ((ViewGroup) list.getAdapter().getView(row, null, list)).getChildAt(1)).getText().toString()
                    .startsWith(chat.substring(0, 7))) {
                row++;
            }
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            idle();
            // Each tap replaces the split view's content with that conversation alone, so the list
            // holds exactly one message.
            assertEquals(Arrays.asList(chat),
                    shown(split.findFragmentById(R.id.content_frame).requireView().findViewById(R.id.conversation_messages)));
        }
    }

    @Test
    public void theOpenConversationShowsMentionsAndOpensItsLinks() throws Exception {
        start();
        // The pushed markup holds a person mention, a group mention and a link; the row renders
        // them as plain text carrying spans.
        push("m1", "u-ann", "room-1", "Hi <spark-mention data-object-type=\"person\" data-object-id=\"alice@example.com\">"
                + "Alice</spark-mention> and <spark-mention data-object-type=\"groupMention\" data-group-type=\"all\">All"
                + "</spark-mention>, see <a href=\"https://example.com/menu\">the menu</a>", 1);
        tapRow(0);
        ListView messages = content().requireView().findViewById(R.id.conversation_messages);
        TextView row = (TextView) messages.getAdapter().getView(0, null, messages);
        Spanned text = (Spanned) row.getText();
        assertEquals("Ann Lee: Hi Alice and All, see the menu", text.toString());
        // One span of each mention kind shows both mention tags were turned into spans rather than
        // dropped.
        assertEquals(1, text.getSpans(0, text.length(), PersonMentionSpan.class).length);
        assertEquals(1, text.getSpans(0, text.length(), GroupMentionSpan.class).length);

        // The row must be measured and laid out before getLayout can map text offsets to
        // coordinates: 1000 pixels wide exactly, height unconstrained.
        row.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        // The offset of "menu" falls inside the link text "the menu".
        int link = text.toString().indexOf("menu");
        float x = row.getTotalPaddingLeft() + row.getLayout().getPrimaryHorizontal(link);
        // One pixel above the baseline of that offset's line puts the touch point inside the
        // line's text.
        float y = row.getTotalPaddingTop() + row.getLayout().getLineBaseline(row.getLayout().getLineForOffset(link)) - 1;
        // A down and an up at the same point make a tap on the link; the assertion then finds the
        // ACTION_VIEW intent the tap started.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("https://example.com/menu", HomeScreenSessionTest.started(activity, Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void rowsShowTheNamesInitialAndAPersonWithoutANameAsUnknown() throws Exception {
        start();
        push("m1", "u-ann", "room-1", "Hi", 1);
        push("m2", "u-bo", "room-2", "Hello", 2);
        push("m3", "u-zed", "room-3", "Guess who", 3);
        // A sender the chat has no name for is shown as Unknown; rows run newest first, minutes 3,
        // 2 and 1.
        assertEquals(Arrays.asList("Unknown (1)\nGuess who", "Bo Chan (1)\nHello", "Ann Lee (1)\nHi"), rows(activity));
        // avatar reads the first text drawn on the row's avatar, which is the first letter of the
        // shown name, so "U" for Unknown.
        assertEquals(Arrays.asList("U", "B", "A"), Arrays.asList(avatar(0), avatar(1), avatar(2)));
    }

    @Test
    public void aPushedChatAndTheNewChatButtonsChatWithThatPersonAreOne() throws Exception {
        start();
        push("m1", "u-bo", "room-2", "Lunch?", 1);
        activity.findViewById(R.id.messages_new_chat).performClick();
        idle();
        assertEquals("New chat", NavigationTest.title(activity));
        View newChat = content().requireView();
        // The field holds only commas and blanks, which name no person, so no chat starts and the
        // field shows chat_person_missing.
        type(newChat, R.id.new_chat_people, ", ,", R.id.new_chat_start);
        assertEquals(activity.getString(R.string.chat_person_missing),
                ((EditText) newChat.findViewById(R.id.new_chat_people)).getError().toString());
        // Starting a chat with Bo's address opens the conversation his push already made, with its
        // message, rather than a second one.
        type(newChat, R.id.new_chat_people, "bo@example.org", R.id.new_chat_start);
        assertEquals(Arrays.asList("Bo Chan: Lunch?"), shown(content().requireView().findViewById(R.id.conversation_messages)));
        // The list keeps a single row for Bo, whose count is gone because the conversation has
        // been opened.
        HomeScreenSessionTest.settle(() -> rows(activity).equals(Arrays.asList("Bo Chan\nLunch?")));
        assertEquals(Arrays.asList("Bo Chan\nLunch?"), rows(activity));
    }

    @Test
    public void aNewGroupWithSomeoneTheChatDoesNotKnowOpensWithTheOthersAndTakesMessages() throws Exception {
        start();
        activity.findViewById(R.id.messages_new_chat).performClick();
        idle();
        type(content().requireView(), R.id.new_chat_people, "zed@example.net", R.id.new_chat_start); // the chat has only his address
        // The chat knows only the address, so the conversation has no name to show.
        assertEquals("Unknown", NavigationTest.title(activity));
        // Going back returns to the list before the second new chat is started.
        NavigationTest.back(activity);
        activity.findViewById(R.id.messages_new_chat).performClick();
        idle();
        // Two addresses make a separate group conversation; it takes a message even though one
        // member is unknown to the chat.
        type(content().requireView(), R.id.new_chat_people, "ann@example.org, zed@example.net", R.id.new_chat_start);
        assertEquals("Ann", NavigationTest.title(activity));
        type(content().requireView(), R.id.conversation_text, "Hello both", R.id.conversation_send);
        assertEquals(Arrays.asList("Alice Example: Hello both"), shown(content().requireView().findViewById(R.id.conversation_messages)));
        // The group row with the sent text comes first, and the earlier single chat, which has no
        // messages, shows only "Unknown" with no preview line.
        HomeScreenSessionTest.settle(() -> rows(activity).equals(Arrays.asList("Ann Lee\nHello both", "Unknown")));
        assertEquals(Arrays.asList("Ann Lee\nHello both", "Unknown"), rows(activity));
    }

    @Test
    public void searchingTheMessagesListsTheHitsAndOpensOne() throws Exception {
        start();
        push("m1", "u-ann", "room-1", "Lunch at noon?", 1);
        push("m2", "u-bo", "room-2", "Running late", 2);
        // The search action lives on menu_tool_bar, and expanding it brings up the search_results
        // list.
        MenuItem search = ((Toolbar) activity.findViewById(R.id.menu_tool_bar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        SearchView field = (SearchView) search.getActionView();
        ListView hits = activity.findViewById(R.id.search_results);
        // "chan" matches Bo's name regardless of case, and a name hit shows an empty second line;
        // "LUNCH" later matches message text the same way.
        field.setQuery("chan", false);
        idle();
        assertEquals(Arrays.asList("Bo Chan\n"), shown(hits));
        field.setQuery("nothing like it", false);
        idle();
        assertEquals(Arrays.asList(), shown(hits));
        field.setQuery("LUNCH", false);
        idle();
        assertEquals(Arrays.asList("Ann Lee\nLunch at noon?"), shown(hits));

        // The item click carries a null view; position 0 selects the only hit.
        hits.performItemClick(null, 0, 0);
        idle();
        assertEquals(Arrays.asList("Ann Lee: Lunch at noon?"),
                shown(content().requireView().findViewById(R.id.conversation_messages)));
        search.collapseActionView();
        idle();
        // Collapsing the search hides the results list again.
        assertEquals(View.GONE, hits.getVisibility());
    }

    @Test
    public void aGroupsParticipantsAreListedAddedAndInvited() throws Exception {
        start();
        // Accepting the MucInvite joins room "lunch", and the list shows the room's name.
        broadcast(muc("MucInvite", "lunch", "Lunch", "u-ann"));
        answer(DialogInterface.BUTTON_POSITIVE);
        HomeScreenSessionTest.settle(() -> rows(activity).equals(Arrays.asList("Lunch")));
        tapRow(0);
        ListView names = participants();
        // The new group holds the signed-in user and the person who invited them.
        assertEquals(Arrays.asList("Alice Example", "Ann Lee"), shown(names));
        View dialog = (View) names.getParent();
        // "u-bo" is a chat id the chat knows, so Bo is added by name; "nobody" is not, so nothing
        // is added.
        type(dialog, R.id.participants_person, "u-bo", R.id.participants_add);
        type(dialog, R.id.participants_person, "nobody", R.id.participants_add); // unknown to the chat: not added
        type(dialog, R.id.participants_person, " ", R.id.participants_invite); // refused on the field
        assertEquals(activity.getString(R.string.chat_person_missing),
                ((EditText) dialog.findViewById(R.id.participants_person)).getError().toString());
        // An address the chat does not know is invited rather than added, and is listed last with
        // "(invited)".
        type(dialog, R.id.participants_person, "cy@example.org", R.id.participants_invite);
        assertEquals(Arrays.asList("Alice Example", "Ann Lee", "Bo Chan", "cy@example.org (invited)"), shown(names));
    }

    @Test
    public void groupChatInvitationsRequestsAndAnswersShowDialogsThatActThroughTheChat() throws Exception {
        start();
        // The invitation arrives in the "message" extra of a tapped notification's intent, and the
        // dialog names the inviter by display name.
        tapNotification(new Intent().putExtra("message", muc("MucInvite", "lunch", "Lunch", "ann@example.org")));
        assertEquals("Ann Lee invites you to Lunch.", dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The same kind of invitation sent by local broadcast shows the same dialog; declining it
        // joins nothing.
        broadcast(muc("MucInvite", "golf", "Golf", "u-bo"));
        assertEquals("Bo Chan invites you to Golf.", dialogMessage());
        answer(DialogInterface.BUTTON_NEGATIVE);
        Dialog declined = ShadowDialog.getLatestDialog();
        Bundle empty = new Bundle();
        // A MucInvite with no data bundle shows nothing: the latest dialog is still the dismissed
        // decline dialog.
        empty.putString("type", "MucInvite");
        broadcast(empty); // no invitation to show
        assertSame(declined, ShadowDialog.getLatestDialog());
        assertFalse(declined.isShowing());
        HomeScreenSessionTest.settle(() -> rows(activity).equals(Arrays.asList("Lunch")));
        assertEquals(Arrays.asList("Lunch"), rows(activity));
        // Accepting Bo's join request adds him to Lunch, which the participants list at the end
        // shows.
        broadcast(muc("MUC_JOIN_REQUEST", "lunch", "Lunch", "u-bo"));
        assertEquals("Bo Chan asks to join Lunch.", dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        // A rejection only informs, while confirming the acceptance dialog joins Golf, which then
        // appears as a second row.
        broadcast(muc("MUC_JOIN_REJECTED", "chess", "Chess", "u-ann"));
        assertEquals("Ann Lee declined your request to join Chess.", dialogMessage());
        broadcast(muc("MUC_JOIN_ACCEPTED", "golf", "Golf", "u-bo"));
        assertEquals("Bo Chan accepted your request to join Golf.", dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);

        HomeScreenSessionTest.settle(() -> rows(activity).equals(Arrays.asList("Lunch", "Golf")));
        assertEquals(Arrays.asList("Lunch", "Golf"), rows(activity));
        tapRow(0);
        assertEquals(Arrays.asList("Alice Example", "Ann Lee", "Bo Chan"), shown(participants()));
    }

    @Test
    public void aJoinBeforeTheChatSignsInIsDoneWhenItSignsIn() throws Exception {
        // The network is taken down before the activity is built, so the chat cannot sign in while
        // it starts.
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo connected = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        // The invitation comes in the "message" extra of the launching intent itself.
        controller = Robolectric.buildActivity(HomeScreenActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("message", muc("MucInvite", "lunch", "Lunch", "u-ann"))).setup();
        // The invitation the start shows first (the Play services notice lies over it).
        HomeScreenSessionTest.settle(() -> !ShadowDialog.getShownDialogs().isEmpty());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getShownDialogs().get(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // launch runs only after the invitation has been accepted, while the chat is still
        // offline.
        activity = HomeScreenSessionTest.launch(controller);
        // Restoring the network and sending CONNECTIVITY_ACTION lets the chat sign in, after which
        // the join accepted earlier is carried out, as the Lunch row shows.
        shadowOf(manager).setActiveNetworkInfo(connected);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        HomeScreenSessionTest.settle(() -> rows(activity).equals(Arrays.asList("Lunch")));
        tapRow(0);
        assertEquals(Arrays.asList("Alice Example", "Ann Lee"), shown(participants()));
    }

    @Test
    public void aJoinBeforeAFailedSignInIsDoneWhenAPushSignsTheChatIn() throws Exception {
        // The first chat account is the session's; its user is removed here and kept, so it can be
        // put back later.
        JSONObject account = HomeScreenSessionTest.stub.data().getJSONObject("chat").getJSONArray("accounts").getJSONObject(0);
        String user = (String) account.remove("user");
        start();
        // The invitation is accepted while the chat is not signed in.
        tapNotification(new Intent().putExtra("message", muc("MucInvite", "lunch", "Lunch", "u-ann")));
        answer(DialogInterface.BUTTON_POSITIVE);
        // With the user restored, the next push signs the chat in, and the pending join follows.
        account.put("user", user);
        push("m1", "u-ann", "room-1", "Hi", 1);
        HomeScreenSessionTest.settle(() -> rows(activity).contains("Lunch"));
        assertTrue(rows(activity).contains("Lunch"));
    }

    @Test
    public void aNewTextPushSyncsTheMessageThatItsNotificationOpensAndAReplyChatsWithItsSender() throws Exception {
        // The badge shows where the landing page is not the messages and the dial pad is off.
        HomeScreenSessionTest.stub.data().getJSONObject("config").put("dialpadDisplayEnabled", false)
                .getJSONObject("deploymentModel").put("targetType", "RECENT_CALLS");
        start();
        Toolbar menuToolbar = activity.findViewById(R.id.menu_tool_bar);
        // Before any new text arrives, the navigation icon is not a LayerDrawable; after the sync
        // it is, and that layer is the badge.
        assertFalse(menuToolbar.getNavigationIcon() instanceof LayerDrawable);
        // The stub's messageSync list gains one message; the NewText push carries no message, so
        // the screen has to sync from the stub.
        HomeScreenSessionTest.stub.data().getJSONObject("messageSync").getJSONArray("messages").put(new JSONObject()
                .put("id", "m2").put("from", "cy").put("to", "alice").put("text", "Running late").put("time", 1700000001000L));
        Bundle message = new Bundle();
        message.putString("type", "NewText");
        broadcast(message);
        // The sync is done when the last sync time equals the time of the added message.
        HomeScreenSessionTest.settle(() -> Preferences.getLastSyncTime() == 1700000001000L);
        assertTrue(menuToolbar.getNavigationIcon() instanceof LayerDrawable);
        tapNotification(new Intent().putExtra("msgId", "m2")); // the push's notification names the message
        // Opening the message named in the intent makes ContactsFragment the content, showing that
        // one message.
        HomeScreenSessionTest.settle(() -> content() instanceof ContactsFragment);
        assertEquals(Arrays.asList("cy: Running late"), shown(content().requireView().findViewById(R.id.conversation_messages)));
        assertEquals("cy", NavigationTest.title(activity)); // no chat with cy yet: its sender names it

        // The reply goes to a chat with the sender, and the shown list switches to that chat,
        // which holds only the reply.
        type(content().requireView(), R.id.conversation_text, "On my way", R.id.conversation_send);
        HomeScreenSessionTest.settle(() -> shown(content().requireView().findViewById(R.id.conversation_messages))
                .equals(Arrays.asList("Alice Example: On my way")));
        // With no messages list, the open chat follows what cy sends; opened from the list, too.
        push("m5", "cy", "elsewhere", "Fine", 5);
        HomeScreenSessionTest.settle(() -> shown(content().requireView().findViewById(R.id.conversation_messages)).size() == 2);
        assertTrue(shown(content().requireView().findViewById(R.id.conversation_messages)).contains("cy: Fine"));
        NavigationTest.tap(activity, activity.getString(R.string.menu_title_messages));
        assertEquals(Arrays.asList("Unknown\nOn my way"), rows(activity)); // cy is no chat account: no name
        // Opened from the list, the chat with cy still picks up cy's pushes, as the third message
        // shows.
        tapRow(0);
        push("m6", "cy", "elsewhere", "See you", 6);
        HomeScreenSessionTest.settle(() -> shown(content().requireView().findViewById(R.id.conversation_messages)).size() == 3);
        assertTrue(shown(content().requireView().findViewById(R.id.conversation_messages)).contains("cy: See you"));
    }

    /** A chat push as the push service delivers it: the comment in the "d" entry. */
    public static void push(String id, String sender, String room, String text, int minute) throws Exception {
        Bundle message = new Bundle();
        // The comment JSON goes in the "d" entry as a string, the form in which the push arrives.
        message.putString("d", comment(id, sender, room, text, minute).toString());
        broadcast(message);
    }

    private static JSONObject comment(String id, String sender, String room, String text, int minute) throws Exception {
        // minute fills a single digit of the published time, so callers pass 0 to 9; a higher
        // minute is a later time and sorts a conversation first. The target id ends with the room.
        return new JSONObject().put("id", id).put("encryptionKeyUrl", "kms://keys/1")
                .put("published", "2024-01-02T03:0" + minute + ":00.000Z")
                .put("actor", new JSONObject().put("entryUUID", sender))
                .put("object", new JSONObject().put("objectType", "comment").put("displayName", text))
                .put("target", new JSONObject().put("id", "https://conversations.example.net/conversations/" + room));
    }

    static void broadcast(Bundle message) {
        // Sends the bundle in the "message" extra under the action named by
        // gcm_broadcast_event_name. LocalBroadcastManager delivers on the main looper, so the idle
        // after it is what runs the receivers.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(
                RuntimeEnvironment.getApplication().getString(R.string.gcm_broadcast_event_name)).putExtra("message", message));
        idle();
    }

    public static Notification notification() {
        // Returns the notification posted with id 15001, or null when none has been posted.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(15001);
    }

    public static String title() {
        // Unlike text, this does not check for null, so callers use it only once a notification is
        // known to exist.
        return String.valueOf(shadowOf(notification()).getContentTitle());
    }

    public static String text() {
        Notification notification = notification();
        // Returning null when nothing is posted keeps settle conditions such as
        // "Hi".equals(text()) false instead of throwing.
        return notification == null ? null : String.valueOf(shadowOf(notification).getContentText());
    }

    /** The rows of the landing messages screen's conversation list, as it shows them. */
    public static List<String> rows(HomeScreenActivity activity) {
        ListFragment list = conversations(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            // Each row view is built fresh from the adapter with no view to reuse; its second
            // child reads, for example, "Bo Chan (2)\nAt noon".
            ViewGroup row = (ViewGroup) list.getListAdapter().getView(i, null, list.getListView());
            rows.add(((TextView) row.getChildAt(1)).getText().toString());
        }
        return rows;
    }

    private static ListFragment conversations(HomeScreenActivity activity) {
        // The list is the messages_conversations child of the fragment tagged
        // MessagingFragment.TAG in the activity's own fragment manager; in the tablet split view
        // it sits inside SplitViewFragment instead.
        return (ListFragment) activity.getSupportFragmentManager().findFragmentByTag(MessagingFragment.TAG)
                .getChildFragmentManager().findFragmentById(R.id.messages_conversations);
    }

    /** The text the avatar of the landing list's row draws. */
    private String avatar(int position) {
        // The first text drawn on the canvas is the avatar's letter.
        return shadowOf(avatarDrawn(activity, position)).getDrawnTextEvent(0).text;
    }

    /** What the avatar of the landing list's row draws. */
    public static Canvas avatarDrawn(HomeScreenActivity activity, int position) {
        ListView list = conversations(activity).getListView();
        Drawable avatar = ((ImageView) ((ViewGroup) list.getAdapter().getView(position, null, list)).getChildAt(0)).getDrawable();
        // A 100 by 100 bitmap with the drawable's bounds set to the same size, so the whole avatar
        // is drawn onto it; the avatar is the row's first child.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        avatar.setBounds(0, 0, 100, 100);
        avatar.draw(canvas);
        return canvas;
    }

    /** Taps the row of the landing list. */
    private void tapRow(int position) {
        ListView list = conversations(activity).getListView();
        // The position is also passed as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Taps the open conversation's participants button: the participants dialog's list. */
    private ListView participants() {
        content().requireView().findViewById(R.id.conversation_participants).performClick();
        idle();
        // The participants screen is found by ParticipantsFragment.TAG in the activity's fragment
        // manager, not inside the content frame.
        return activity.getSupportFragmentManager().findFragmentByTag(ParticipantsFragment.TAG).requireView()
                .findViewById(R.id.participants_list);
    }

    private static List<String> shown(ListView list) {
        List<String> rows = new ArrayList<>();
        // A list with no adapter yet, such as search results before a query, gives an empty list.
        // Items are read through toString, for example "Bo Chan: Lunch?".
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i).toString());
        }
        return rows;
    }

    private static void type(View screen, int field, String text, int button) {
        ((EditText) screen.findViewById(field)).setText(text);
        screen.findViewById(button).performClick();
        idle();
    }

    /** A group-chat push: its room, the room's name and the person. */
    static Bundle muc(String type, String room, String roomName, String from) {
        // The type goes at the top level and room, roomName and from go in a nested "data" bundle;
        // without that bundle the invite shows nothing, as one test shows.
        Bundle data = new Bundle();
        data.putString("room", room);
        data.putString("roomName", roomName);
        data.putString("from", from);
        Bundle message = new Bundle();
        message.putString("type", type);
        message.putBundle("data", data);
        return message;
    }

    static void answer(int button) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static String dialogMessage() {
        // android.R.id.message is the message TextView of the latest dialog shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private Fragment content() {
        // content_frame holds the fragment of the current screen, so the result changes with each
        // navigation.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void idle() {
        // Runs the tasks queued on the main looper up to now, such as broadcasts, clicks and
        // fragment transactions; work on the chat thread needs settle instead.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
