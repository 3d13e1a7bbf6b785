/*
 * Drives the conference participants screen through the call helpers of HomeScreenCallsTest. The
 * test dials from the pad, opens Participants from the call screen, goes back, adds a person with
 * the picker, refreshes while scrolled, and finally ends the call at the server. The tests share
 * state through HomeScreenCallsTest.controller, the AppSession singleton and the server run by
 * HomeScreenSessionTest.stub. Because of that, setUp resets the session first and tearDown reuses
 * the calls test's cleanup. Asynchronous answers are awaited with settle before each assertion.
 */
package org.belrito.iris.activity;

import static org.belrito.iris.activity.HomeScreenCallsTest.content;
import static org.belrito.iris.activity.HomeScreenCallsTest.idle;
import static org.belrito.iris.activity.HomeScreenCallsTest.onCallScreen;
import static org.belrito.iris.activity.HomeScreenSessionTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.fragments.ConferenceParticipantsFragment;
import org.belrito.iris.session.AppSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The conference participants screen of a call placed from the dial pad against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceParticipantsFragmentTest {

    @Before
    public void setUp() throws Exception {
        // Clears state left by an earlier test, since the session and the server are static.
        HomeScreenSessionTest.reset();
    }

    @After
    public void tearDown() {
        // A fresh instance is enough because that tearDown works only on static state: it destroys
        // the started screens, stops the server and ends the session's call.
        new HomeScreenCallsTest().tearDown();
    }

    /** The rows the participants screen shows. */
    private static String rows() {
        // RecyclerView creates row views only after measure and layout, so the list is laid out at
        // 1000 by 1000 before its children are read. Each row is a TextView, and the rows are
        // joined with ";", for example "Alice Moss (available);".
        RecyclerView list = content().getView().<SuperRecyclerView>findViewById(R.id.recycler_view).getRecyclerView();
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.append(((TextView) list.getChildAt(i)).getText()).append(';');
        }
        return rows.toString();
    }

    @Test
    public void listsTheCallsPartiesWithPresenceAsTheyAreNowAndGoesWithTheCall() throws Exception {
        HomeScreenActivity activity = HomeScreenCallsTest.start();
        NavigationTest.tap(activity, "Dial pad");
        ViewGroup pad = (ViewGroup) content().getView();
        ((EditText) pad.getChildAt(0)).setText("+1 (555) 010-2000");
        pad.getChildAt(1).performClick();
        settle(() -> AppSession.getInstance().isCallInProgress());
        onCallScreen("Participants");
        // The rows arrive after the server answers, so settle waits for the exact expected text
        // before asserting.
        settle(() -> rows().equals("Alice Moss (available);"));
        assertEquals("Alice Moss (available);", rows());

        // Its back arrow returns to the call screen.
        Toolbar toolbar = activity.findViewById(R.id.content_tool_bar);
        NavigationTest.navigation(toolbar).performClick();
        idle(0);
        // Back leaves the participants screen, and the call screen is showing again.
        assertTrue(!(content() instanceof ConferenceParticipantsFragment) && AppSession.getInstance().isCallScreenVisible());
        onCallScreen("Participants");

        // The screen's add button opens the picker; the person picked is listed once the server has added them.
        toolbar.measure(1000, 200);
        toolbar.layout(0, 0, 1000, 200);
        toolbar.findViewById(R.id.action_add).performClick();
        HomeScreenCallsTest.tapListRow("Bob Ray");
        String both = "Alice Moss (available);Bob Ray (busy);";
        // Both conditions are needed: the picker must have returned to the participants screen,
        // and the server must have answered with the added person.
        settle(() -> content() instanceof ConferenceParticipantsFragment && rows().equals(both));
        assertEquals(both, rows());

        // Pulled to refresh (the refresh layout calls its listener as the pull ends), then scrolled before the
        // next layout: the list binds only the rows it has, and shows both again once they are loaded.
        SuperRecyclerView participants = content().getView().findViewById(R.id.recycler_view);
        RecyclerView list = participants.getRecyclerView();
        // At 30 px high the list holds only part of a screen of rows, so the scroll below runs
        // while few rows are bound.
        list.measure(1000, 30);
        list.layout(0, 0, 1000, 30);
        // mListener is a private field of SwipeRefreshLayout, read by reflection so onRefresh can
        // be called as the end of a pull would call it. Renaming that field in the library makes
        // getDeclaredField throw.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(participants.getSwipeToRefresh())).onRefresh();
        // The scroll comes before the refreshed rows are laid out, which is the case the comment
        // above describes.
        list.scrollBy(0, 300);
        settle(() -> rows().equals(both));
        assertEquals(both, rows());

        // The call's end at the server closes the screen, also when the picker's return has made its view again.
        HomeScreenCallsTest.hangUp("call1");
        // Two seconds of main looper time let the delayed work that follows the call's end run.
        idle(2000);
        settle(() -> !(content() instanceof ConferenceParticipantsFragment));
        assertTrue(!(content() instanceof ConferenceParticipantsFragment) && !AppSession.getInstance().isCallInProgress());
    }
}
