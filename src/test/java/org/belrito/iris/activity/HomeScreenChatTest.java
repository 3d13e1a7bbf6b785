package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.xsilibrary.model.XsiContact;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.datamodel.Conversation2;
import org.belrito.iris.datamodel.MenuEntry;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.CallLogFragment;
import org.belrito.iris.fragments.ChatFragment;
import org.belrito.iris.fragments.ContactsFragment;
import org.belrito.iris.fragments.MessagesFragment;
import org.belrito.iris.managers.ConfigManager;
import org.belrito.iris.managers.UserSession;
import org.belrito.iris.util.Preferences;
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
        ConfigManager.applyConfig(null);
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
    public void newTextPushSyncsMessagesAndBadgesTheDrawerIcon() throws Exception {
        // The badge shows outside the messaging landing page with the dial pad off.
        ConfigManager.applyConfig(new ConfigDetailsBean());
        Preferences.putInt("landing_page", DeploymentModel.TargetType.RECENT_CALLS.ordinal());
        Bundle message = new Bundle();
        message.putString("type", "NewText");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(activity.getString(R.string.gcm_broadcast_event_name)).putExtra("message", message));
        HomeScreenSessionTest.settle(() -> Preferences.getLastSyncTime() > 0);
        assertEquals(1700000000000L, Preferences.getLastSyncTime());
        Toolbar toolbar = activity.findViewById(R.id.content_tool_bar);
        assertTrue(toolbar.getNavigationIcon() instanceof LayerDrawable);
    }

    @Test
    public void ownProfileOpensFromTheSideMenu() throws Exception {
        // Signed in by the fast login, which loads the user's profile.
        UserSession.fastLoginStarted.set(false);
        HomeScreenActivity signedIn = HomeScreenSessionTest.launch(new Intent(Intent.ACTION_MAIN));
        signedIn.onDrawerItemClicked(new MenuEntry(1032, 0, 0));
        idle();
        Fragment profile = signedIn.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(profile instanceof MessagesFragment);
        assertEquals("alice@example.com", profile.getArguments().getString("contactId"));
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
