package org.belrito.iris.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

import java.util.Arrays;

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
        HomeScreenSessionTest.stub.data().getJSONObject("config").remove("clientSecret");
        HomeScreenSessionTest.launch(new Intent(Intent.ACTION_MAIN));
        HomeScreenChatTest.push("m1", "u-ann", "room-1", "Hi", 1);
        HomeScreenSessionTest.settle(() -> HomeScreenChatTest.notification() != null);
        assertNull(HomeScreenChatTest.notification());

        UserSession.fastLoginStarted.set(false);
        HomeScreenActivity next = HomeScreenSessionTest.launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(HomeScreenSessionTest.opened(next, LoginActivity.class));
    }

    @Test
    public void theDirectoryIsSearchedWithTheNumberTheDevicesContactsHold() throws Exception {
        // Bo's chat id is his directory user id; the phone's contacts hold his number under it.
        JSONObject bo = HomeScreenSessionTest.stub.data().getJSONObject("chat").getJSONArray("accounts").getJSONObject(2);
        bo.put("id", "bob@example.com").put("email", "bob@example.com");
        RoboCursor emails = new RoboCursor();
        emails.setResults(new Object[][] {{"7"}});
        RoboCursor phones = new RoboCursor();
        phones.setResults(new Object[][] {{"+442079460001"}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(Email.CONTENT_URI, emails);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(Phone.CONTENT_URI, phones);

        HomeScreenActivity activity = HomeScreenSessionTest.launch(new Intent(Intent.ACTION_MAIN));
        HomeScreenChatTest.push("m1", "bob@example.com", "room-1", "Hi", 1);
        HomeScreenSessionTest.settle(() -> HomeScreenChatTest.rows(activity).equals(Arrays.asList("Bob Jones (1)\nHi")));
        assertEquals(Arrays.asList("Bob Jones (1)\nHi"), HomeScreenChatTest.rows(activity));
    }
}
