package org.belrito.iris.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.xsilibrary.model.XsiContact;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.HomeScreenBackgroundJobsTest;
import org.belrito.iris.activity.HomeScreenSessionTest;
import org.belrito.iris.managers.CallSessionProvider;
import org.belrito.iris.managers.PresenceFormatter;
import org.belrito.iris.session.AppSession;
import org.belrito.iris.util.Preferences;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Vector;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ConferenceParticipantsFragmentTest {

    private StubServer stub;
    private HomeScreenActivity activity;

    @Before
    public void setUp() throws Exception {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        stub = StubServer.start();
        activity = HomeScreenBackgroundJobsTest.started(Robolectric.buildActivity(HomeScreenActivity.class, new android.content.Intent(
                org.robolectric.RuntimeEnvironment.getApplication(), HomeScreenActivity.class)
                .putExtra("launch_login", true)).setup()).get();
        Preferences.putString("uServerAdd", stub.url());
        HomeScreenSessionTest.storeToken();
        // The screen is shown during a conference call.
        AppSession.getInstance().startCall(new Call("c1", "7000", false));
    }

    @After
    public void tearDown() {
        HomeScreenBackgroundJobsTest.destroyStarted();
        stub.stop();
        RxJavaPlugins.reset();
        CallSessionProvider.getInstance().reset();
        AppSession.getInstance().endCall();
    }

    private static XsiContact participant(String number, String name) {
        XsiContact contact = new XsiContact();
        contact.setPhoneNumber(number);
        contact.setDisplayName(name);
        return contact;
    }

    private ConferenceParticipantsFragment open(XsiContact... participants) throws InterruptedException {
        activity.openConferenceParticipants(new Vector<>(Arrays.asList(participants)));
        settle();
        return (ConferenceParticipantsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
    }

    private void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static String row(ConferenceParticipantsFragment fragment, int position) {
        RecyclerView list = fragment.mConferenceParticipantsRecyclerView.getRecyclerView();
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        return ((TextView) list.getChildAt(position)).getText().toString();
    }

    @Test
    public void listsParticipantsResolvedByNumberWithTheirPresence() throws Exception {
        // Presence is on (branding); the server knows no presence of these participants yet.
        JSONObject status = stub.data().getJSONObject("presence").getJSONObject("status");
        Object alice = status.remove("alice@example.net");
        Object bob = status.remove("bob@example.net");
        settle();
        PresenceFormatter.getInstance().reset();
        ConferenceParticipantsFragment fragment = open(participant("+1 (555) 010-2000", ""),
                participant("+1 555 010 3000;", ""), participant("7000", ""), participant("7001", "Desk"));

        assertEquals(4, fragment.mConferenceParticipantsRecyclerView.getAdapter().getItemCount());
        assertEquals("Alice Moss", row(fragment, 0));
        assertEquals("Bob Ray", row(fragment, 1));
        assertEquals("7000", row(fragment, 2));
        assertEquals("Desk", row(fragment, 3));
        assertEquals(View.GONE, fragment.progressBar.getVisibility());
        // The normalised match is cached under the stripped number.
        assertEquals("Bob Ray", CallSessionProvider.getInstance().getContactByNumber("+15550103000;").getDisplayName());

        // Once the server knows it, the list asks the server for its participants' presence.
        status.put("alice@example.net", alice).put("bob@example.net", bob);
        PresenceFormatter.getInstance().fetchPresence(Arrays.asList("alice@example.net", "bob@example.net"), fragment);
        settle();
        assertEquals("Alice Moss (available)", row(fragment, 0));
        assertEquals("Bob Ray (busy)", row(fragment, 1));

        // Pull to refresh reloads, with the presence already known.
        stub.data().getJSONArray("directory").getJSONObject(0).put("name", "Alice Moss-Lane");
        CallSessionProvider.getInstance().reset();
        fragment.onRefresh();
        settle();
        assertEquals("Alice Moss-Lane (available)", row(fragment, 0));
    }

    @Test
    public void addButtonFollowsTheCallAndOpensThePickerWithType3() throws Exception {
        ConferenceParticipantsFragment fragment = open(participant("7000", ""));
        assertEquals(0, fragment.getVisibleMenuIds().length);

        AppSession.getInstance().startCall(new Call("c1", "7000", true));
        assertEquals(R.id.action_add, fragment.getVisibleMenuIds()[0]);
        fragment.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_add));
        settle();
        ContactsFragment2 picker = (ContactsFragment2) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        assertEquals(3, picker.getArguments().getInt("type"));
    }

    @Test
    public void closesToHomeWhenTheCallEnds() throws Exception {
        ConferenceParticipantsFragment fragment = open(participant("7000", ""));
        assertSame(ConferenceParticipantsFragment.class,
                activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());

        AppSession.getInstance().endCall();
        settle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ConferenceParticipantsFragment.TAG));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(MessagingFragment.TAG) != null);
    }

    @Test
    public void navigationArrowPopsTheScreen() throws Exception {
        ConferenceParticipantsFragment fragment = open(participant("7000", ""));
        fragment.exitConference();
        settle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ConferenceParticipantsFragment.TAG));
    }

    @Test
    public void bindingFillsAndClearsTheViews() throws Exception {
        ConferenceParticipantsFragment fragment = open(participant("7000", ""));
        ConferenceParticipantsFragment_ViewBinding binding =
                new ConferenceParticipantsFragment_ViewBinding(fragment, fragment.getView());
        assertTrue(fragment.mConferenceParticipantsRecyclerView != null && fragment.progressBar != null);
        binding.unbind();
        assertNull(fragment.mConferenceParticipantsRecyclerView);
        assertNull(fragment.progressBar);
    }
}
