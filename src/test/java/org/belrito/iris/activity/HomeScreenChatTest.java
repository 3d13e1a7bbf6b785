package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.xsilibrary.model.XsiContact;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.datamodel.Conversation2;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.CallLogFragment;
import org.belrito.iris.fragments.ChatFragment;
import org.belrito.iris.fragments.ContactsFragment;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenChatTest {
    private HomeScreenActivity activity;

    @Before
    public void setUp() throws Exception {
        HomeScreenSessionTest.reset();
        HomeScreenSessionTest.storeSession("secret");
        activity = HomeScreenBackgroundJobsTest.start().get();
    }

    @After
    public void tearDown() {
        HomeScreenBackgroundJobsTest.destroyStarted();
        HomeScreenSessionTest.stub.stop();
    }

    @Test
    public void opensMessagesNewChatsDetailsAndTheCommonDialog() {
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
    public void mucInvitePushShowsItsDialog() {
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
    public void conversationChangeUpdatesTheNotificationPanel() {
        activity.onConversationChanged(new Conversation2("Ann Lee", 1012));
        idle();
        assertEquals("Ann Lee", ((TextView) activity.findViewById(R.id.notification)).getText().toString());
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
