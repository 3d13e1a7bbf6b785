/*
 * Checks that the do-not-disturb broadcast is stored in Preferences and shown on the side menu's
 * call entry. Each test starts the home screen through HomeScreenCallsTest.start and tears it down
 * with the shared cleanup.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.redcentric.connect_mobile.R;

import org.belrito.iris.adapters.ContactListAdapter;
import org.belrito.iris.util.Preferences;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The side menu's call entry and the do-not-disturb broadcast, from the README's start (the stand-in's configuration). */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenCallStateTest {

    private HomeScreenActivity activity;

    @Before
    public void setUp() throws Exception {
        HomeScreenSessionTest.reset();
        activity = HomeScreenCallsTest.start();
    }

    @After
    public void tearDown() {
        HomeScreenBackgroundJobsTest.destroyStarted();
        HomeScreenSessionTest.stub.stop();
    }

    private String menuRow(int id) {
        RecyclerView list = activity.findViewById(R.id.RecyclerView);
        // At 1000 by 5000 every menu row is laid out. Otherwise findViewHolderForAdapterPosition
        // would return null for rows off screen.
        list.measure(1000, 5000);
        list.layout(0, 0, 1000, 5000);
        // The adapter maps the menu id to the row's current position.
        int position = ((ContactListAdapter) list.getAdapter()).getPositionForId(id);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView).getText().toString();
    }

    @Test
    public void doNotDisturbIsStoredAndShownOnTheCallEntry() {
        int callEntry = activity.getResources().getInteger(R.integer.menu_call_type_id);
        String action = activity.getString(R.string.call_fwd_donotdisturb);
        // The action name is a string resource, and the state travels in the donotdisturb_value
        // extra.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(action).putExtra("donotdisturb_value", true));
        // LocalBroadcastManager delivers through the main looper, so the looper must be idled
        // before checking the effect.
        shadowOf(Looper.getMainLooper()).idle();
        // The default is false, so a true result shows the broadcast wrote the value.
        assertTrue(Preferences.getBoolean("donotdisturb", false));
        assertTrue(menuRow(callEntry).endsWith(activity.getString(R.string.dnd_enabled)));

        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(action).putExtra("donotdisturb_value", false));
        shadowOf(Looper.getMainLooper()).idle();
        // The default is true here, so false shows the off value was written.
        assertFalse(Preferences.getBoolean("donotdisturb", true));
        // With do-not-disturb off, the row shows only the plain title, with no suffix.
        assertEquals(activity.getString(R.string.menu_title_call_settings), menuRow(callEntry));
    }
}
