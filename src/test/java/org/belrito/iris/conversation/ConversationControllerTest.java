/*
 * Robolectric tests of the chat list on the home screen. Each test clears state and stores a
 * session with HomeScreenSessionTest's helpers, then edits the stub server's data before launching
 * HomeScreenActivity. Chat messages are pushed through HomeScreenChatTest, and the test waits with
 * settle until a condition holds. tearDown destroys the started activities, resets the
 * process-wide CallSessionProvider singleton so no call state leaks into the next test, and stops
 * the stub. The nested Contacts provider stands in for the device's contacts database.
 */
package org.belrito.iris.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.belrito.android.common.login.LoginActivity;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.HomeScreenBackgroundJobsTest;
import org.belrito.iris.activity.HomeScreenChatTest;
import org.belrito.iris.activity.HomeScreenSessionTest;
import org.belrito.iris.managers.CallSessionProvider;
import org.belrito.iris.managers.UserSession;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Rules of the chat's controller, from the README's start (the stored session signs the chat in). */
@RunWith(RobolectricTestRunner.class)
public class ConversationControllerTest {

    @Before
    public void setUp() throws Exception {
        HomeScreenSessionTest.reset();
        HomeScreenSessionTest.storeSession("secret");
    }

    @After
    public void tearDown() {
        HomeScreenBackgroundJobsTest.destroyStarted();
        CallSessionProvider.getInstance().reset();
        HomeScreenSessionTest.stub.stop();
    }

    @Test
    public void aMissingChatSettingFailsTheLoginStartsNoChatAndEndsTheSession() throws Exception {
        // Removing this setting from the stub's config before launch makes the chat's sign-in
        // fail.
        HomeScreenSessionTest.stub.data().getJSONObject("config").remove("clientSecret");
        HomeScreenSessionTest.launch(new Intent(Intent.ACTION_MAIN));
        HomeScreenChatTest.push("m1", "u-ann", "room-1", "Hi", 1);
        // settle waits for a notification. The assertion then requires none, so this passes only
        // after settle has waited without one appearing.
        HomeScreenSessionTest.settle(() -> HomeScreenChatTest.notification() != null);
        assertNull(HomeScreenChatTest.notification());

        // The static flag set by the first launch is cleared, so the second launch starts afresh;
        // it must then open LoginActivity, showing the session was ended.
        UserSession.fastLoginStarted.set(false);
        HomeScreenActivity next = HomeScreenSessionTest.launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(HomeScreenSessionTest.opened(next, LoginActivity.class));
    }

    @Test
    public void theDirectoryIsSearchedWithTheNumberTheDevicesContactsHoldForTheId() throws Exception {
        // Bo's chat id is his directory user id; the phone's contacts hold his number under it, none for Ann's.
        JSONObject bo = HomeScreenSessionTest.stub.data().getJSONObject("chat").getJSONArray("accounts").getJSONObject(2);
        bo.put("id", "bob@example.com").put("email", "bob@example.com");
        // Registers the fake provider under the contacts authority, so the app's queries on
        // contacts URIs reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);

        HomeScreenActivity activity = HomeScreenSessionTest.launch(new Intent(Intent.ACTION_MAIN));
        HomeScreenChatTest.push("m1", "bob@example.com", "room-1", "Hi", 1);
        HomeScreenChatTest.push("m2", "u-ann", "room-2", "Hello", 2);
        // Each row is the name with the unread count in brackets, a newline, then the last text.
        // Ann's conversation, pushed second, is listed first.
        List<String> expected = Arrays.asList("Ann Lee (1)\nHello", "Bob Jones (1)\nHi");
        HomeScreenSessionTest.settle(() -> HomeScreenChatTest.rows(activity).equals(expected));
        assertEquals(expected, HomeScreenChatTest.rows(activity));
        // Bob, found in the directory, has his presence (busy) marked in red on his avatar.
        assertEquals(0xFFC62828, shadowOf(HomeScreenChatTest.avatarDrawn(activity, 1)).getDrawnCircle(1).paint.getColor());
    }

    /** The phone's contacts as the system's provider answers them: two contacts, each with an email and a number. */
    public static class Contacts extends ContentProvider {
        /**
         * Each row holds a contact id, a data kind and a value. Contact 7 pairs Bob's email with a
         * number, contact 8 has an unrelated email, and nothing holds u-ann.
         */
        private static final String[][] DATA = {
            {"7", Email.CONTENT_ITEM_TYPE, "bob@example.com"}, {"7", Phone.CONTENT_ITEM_TYPE, "+442079460001"},
            {"8", Email.CONTENT_ITEM_TYPE, "nobody@example.com"}, {"8", Phone.CONTENT_ITEM_TYPE, "+442079460077"}};

        /** The rows of the uri's kind whose column (the selection's "column = ?") holds the argument. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Any URI other than the email one is answered from the phone rows.
            String kind = uri.equals(Email.CONTENT_URI) ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE;
            MatrixCursor rows = new MatrixCursor(projection);
            for (String[] row : DATA) {
                Map<String, String> values = new HashMap<>();
                values.put(Email.CONTACT_ID, row[0]);
                values.put(Email.DATA, row[2]);
                if (row[1].equals(kind) && args[0].equals(values.get(selection.split(" ")[0]))) {
                    rows.addRow(Arrays.stream(projection).map(values::get).toArray());
                }
            }
            return rows;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The provider only answers queries: it reports no type and accepts no writes.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
