/*
 * Robolectric tests of the home screen's navigation: side menu rows and the screens they open,
 * content toolbar titles and the back arrow, the order in which back closes things, directory
 * search, the notification panel with its badge, and rotation on phones and tablets. The static
 * helpers (content, idle, row, tap, back, navigation, title) are also used by other tests in this
 * package, such as HomeScreenWebTest. idle acts as the test clock: it advances the main looper in
 * 20 ms steps and advances the drawer's scroll, because slides and server answers arrive over
 * time. row always opens the drawer first, so the rows it inspects are bound views.
 */
package org.belrito.iris.activity;

import static org.belrito.iris.activity.HomeScreenSessionTest.launch;
import static org.belrito.iris.activity.HomeScreenSessionTest.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.redcentric.connect_mobile.R;

import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.fragments.AboutFragment;
import org.belrito.iris.fragments.CallForwardFragment;
import org.belrito.iris.fragments.CallLogFragment;
import org.belrito.iris.fragments.CallSettingsFragment;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.ContactsFragment3;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.FavoritesFragment;
import org.belrito.iris.fragments.GroupsFragment;
import org.belrito.iris.fragments.HubCallSettingsFragment;
import org.belrito.iris.fragments.MessagesFragment;
import org.belrito.iris.fragments.PersonalAssistantFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.fragments.UpdatePasswordFragment;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The side menu, the toolbar, the search, the notification panel and rotation, from the README's start. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Before
    public void setUp() throws Exception {
        // Resets the shared state and stores the session again, as in HomeScreenWebTest, so every
        // test launches logged in.
        HomeScreenSessionTest.reset();
        HomeScreenSessionTest.storeSession("secret");
    }

    @After
    public void tearDown() {
        HomeScreenBackgroundJobsTest.destroyStarted();
        stub.stop();
    }

    /**
     * content_frame holds the content screen laid over the landing pane; the result is null when
     * no content screen shows.
     */
    static Fragment content(HomeScreenActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The navigation button of a toolbar (the menu button or the back arrow). */
    static View navigation(Toolbar toolbar) {
        // A Toolbar shows its navigation icon in an ImageButton child, so the first ImageButton is
        // that icon's button; the result is null when no navigation icon is set.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        return null;
    }

    /** The content toolbar's title as it shows at the screen's width: the toolbar's own, or the one beside Save. */
    static String title(HomeScreenActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.content_tool_bar);
        // The toolbar is measured at the display's width (exactly) with an unspecified height and
        // then laid out. Child widths therefore reflect a real screen, and a title squeezed out by
        // Save ends up with width 0.
        toolbar.measure(View.MeasureSpec.makeMeasureSpec(activity.getResources().getDisplayMetrics().widthPixels,
                View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        toolbar.layout(0, 0, toolbar.getMeasuredWidth(), toolbar.getMeasuredHeight());
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // When the child is the custom toolbar root, the title TextView inside it is inspected
            // instead of the root.
            View view = toolbar.getChildAt(i) == toolbar.findViewById(R.id.customToolbarRoot)
                    ? toolbar.findViewById(R.id.toolbar_title) : toolbar.getChildAt(i);
            // Skips the cancel text, views with no width and empty texts; the first TextView left
            // over is taken as the visible title.
            if (view instanceof TextView && view.getId() != R.id.toolbar_cancel && view.getWidth() > 0
                    && ((TextView) view).length() > 0) {
                assertEquals(activity.getColor(R.color.PrimaryText), ((TextView) view).getCurrentTextColor()); // readable on the bar
                return ((TextView) view).getText().toString();
            }
        }
        return null;
    }

    /** Runs the screen's frames (the drawer and the panel slide) until the condition holds, as answers arrive. */
    public static void idle(HomeScreenActivity activity, BooleanSupplier done) throws InterruptedException {
        // Runs up to 300 frames, about 6 s of looper time. The first 50 frames neither check the
        // condition nor sleep, so at least 1 s of looper time always passes, even when the
        // condition already holds. From then on, each frame also sleeps 20 ms of real time so
        // answers from other threads can arrive. When the frames run out it returns without
        // failing, and the caller's own assertion reports the failure. For example, idle(activity)
        // returns after 51 frames.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Frames are not drawn here, so the drawer's slide advances only through this explicit
            // computeScroll.
            activity.findViewById(R.id.DrawerLayout).computeScroll();
            if (i >= 50 && done.getAsBoolean()) {
                return;
            }
            Thread.sleep(i >= 50 ? 20 : 0);
        }
    }

    public static void idle(HomeScreenActivity activity) throws InterruptedException {
        idle(activity, () -> true);
    }

    /** The side menu row showing the text, in the drawer the user opened; null if none. */
    public static View row(HomeScreenActivity activity, String text) throws InterruptedException {
        // Opens the drawer on every call, so the rows belong to a drawer the user has actually
        // opened.
        HomeScreenSessionTest.openDrawer(activity);
        idle(activity);
        RecyclerView list = activity.findViewById(R.id.RecyclerView);
        // Position 0 is never matched. Each position is scrolled into view and the looper idled,
        // because findViewHolderForAdapterPosition returns null for positions that are not bound.
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // A row is either a TextView or a group whose first child carries the title.
            TextView title = row instanceof TextView ? (TextView) row : (TextView) ((ViewGroup) row).getChildAt(0);
            if (title.getText().toString().equals(text)) {
                return row;
            }
        }
        return null;
    }

    /** Presses the back key. */
    public static void back(HomeScreenActivity activity) {
        // A down event followed by an up event makes one full key press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Opens the side menu as the user does and taps the row that shows the text. */
    public static void tap(HomeScreenActivity activity, String text) throws InterruptedException {
        View row = row(activity, text);
        // The failure message names the row that was missing.
        assertNotNull("no row " + text, row);
        row.performClick();
        idle(activity);
    }

    /** Waits until the content screen shows the text. */
    private static void shows(HomeScreenActivity activity, String text) throws InterruptedException {
        // The content screen is expected to render as one TextView with the entries on separate
        // lines, and the whole text must match exactly.
        idle(activity, () -> content(activity).getView() instanceof TextView
                && ((TextView) content(activity).getView()).getText().toString().equals(text));
        assertEquals(text, ((TextView) content(activity).getView()).getText().toString());
    }

    private static HomeScreenActivity start() throws InterruptedException {
        HomeScreenActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        idle(activity);
        return activity;
    }

    @Test
    public void sideMenuRowsOpenTheirScreens() throws Exception {
        RuntimeEnvironment.setQualifiers("xxhdpi"); // a phone's density, where Save leaves the title no room beside it
        HomeScreenActivity activity = start();
        // Each pair is a row's label and the fragment class expected in content_frame after
        // tapping it.
        Object[][] rows = {{"Directory", ContactsFragment3.class}, {"Dial pad", DialPadFragment.class},
                {"Call history", CallsFragment.class}, {"Call settings", CallSettingsFragment.class},
                {"Call forwarding", CallForwardFragment.class}, {"Personal assistant", PersonalAssistantFragment.class},
                {"Web call settings", HubCallSettingsFragment.class}, {"My profile", MessagesFragment.class},
                {"Favorites", FavoritesFragment.class}, {"Groups", GroupsFragment.class}};
        for (Object[] entry : rows) {
            tap(activity, (String) entry[0]);
            assertTrue((String) entry[0], ((Class<?>) entry[1]).isInstance(content(activity)));
        }
        tap(activity, "Directory");
        shows(activity, "Alice Moss\nBob Ray\nBob Jones\nTeam room");
        // Each screen shows its own title, the one beneath too once the one over it goes.
        tap(activity, "Web call settings");
        assertEquals("Call settings", title(activity));
        // Back removes the top screen, and the title of the screen beneath shows again.
        back(activity);
        idle(activity);
        assertEquals("Directory", title(activity));
        tap(activity, "Call history");
        assertEquals("Call history", title(activity));
        tap(activity, "My profile");
        assertEquals("My profile", title(activity));
        tap(activity, "About");
        // About and Change password are checked by fragment tag and isAdded, not through
        // content(activity).
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(AboutFragment.TAG).isAdded());
        tap(activity, "Change password");
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(UpdatePasswordFragment.TAG).isAdded());
    }

    @Test
    public void aContentScreenCoversTheLandingPageAndTakesItsTouches() throws Exception {
        HomeScreenActivity activity = start();
        // The new-chat button lies in the landing pane, so it sits under any content screen.
        View newChat = activity.findViewById(R.id.messages_new_chat);
        tap(activity, "Directory");
        // A touch at the button's spot reaches the covering content screen, and the content stays
        // the Directory.
        touch(activity, newChat);
        assertTrue(content(activity) instanceof ContactsFragment3);
        // The content frame has a background while it covers the landing pane and none once it is
        // empty. The second touch then reaches the button and opens a CallLogFragment.
        assertTrue(activity.findViewById(R.id.content_frame).getBackground() != null);
        back(activity);
        idle(activity);
        assertNull(activity.findViewById(R.id.content_frame).getBackground());
        touch(activity, newChat);
        assertTrue(content(activity) instanceof CallLogFragment);
    }

    /** A finger on the screen where the view lies, whatever is drawn over it. */
    private static void touch(HomeScreenActivity activity, View view) throws InterruptedException {
        // Aims at the view's centre in window coordinates and dispatches through the decor view,
        // so whichever view lies on top receives the touch.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        // Both events use down and event time 0 and no meta state; only the action differs.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle(activity);
    }

    @Test
    public void rowsOfFeaturesTheConfigurationTurnsOffAreLeftOut() throws Exception {
        // Three flags turn off, and four rows go missing while Directory stays.
        stub.data().getJSONObject("config").put("dialpadDisplayEnabled", false).put("callHistoryEnabled", false)
                .put("contactGroupsEnabled", false);
        HomeScreenActivity activity = start();
        assertNull(row(activity, "Dial pad"));
        assertNull(row(activity, "Call history"));
        assertNull(row(activity, "Favorites"));
        assertNull(row(activity, "Groups"));
        assertTrue(row(activity, "Directory") != null);
    }

    @Test
    public void contentScreensGoBackByTheArrowAndBackGoesDrawerSearchScreenThenBackground() throws Exception {
        HomeScreenActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.content_tool_bar);
        tap(activity, "Call settings");
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        // The arrow closes the content screen, and the content toolbar goes GONE with it.
        navigation(toolbar).performClick();
        idle(activity);
        assertNull(content(activity));
        assertEquals(View.GONE, toolbar.getVisibility());

        tap(activity, "Call settings");
        // row() leaves the drawer open; the first back closes only the drawer and keeps the
        // screen.
        row(activity, "Help");
        back(activity);
        idle(activity);
        assertFalse(((DrawerLayout) activity.findViewById(R.id.DrawerLayout)).isDrawerOpen(Gravity.START));
        // Back collapses an expanded search before it touches the screen, and the arrow still
        // works afterwards. With nothing left open, back moves the task to the background without
        // finishing the activity.
        toolbar.findViewById(R.id.action_search).performClick();
        idle(activity);
        assertTrue(toolbar.getMenu().findItem(R.id.action_search).isActionViewExpanded());
        back(activity);
        idle(activity);
        assertFalse(toolbar.getMenu().findItem(R.id.action_search).isActionViewExpanded());
        assertTrue(content(activity) instanceof CallSettingsFragment);
        navigation(toolbar).performClick(); // the arrow outlives the search
        idle(activity);
        assertNull(content(activity));
        back(activity);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void typingInTheSearchListsTheMatchingDirectoryEntries() throws Exception {
        HomeScreenActivity activity = start();
        tap(activity, "Directory");
        activity.findViewById(R.id.content_tool_bar).findViewById(R.id.action_search).performClick();
        idle(activity);
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.content_tool_bar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // setQuery with false only types the text without submitting it.
        search.setQuery("bo", false);
        shows(activity, "Bob Ray\nBob Jones");
        // The entry is added to the stub after the first search, and the next query lists it. The
        // search therefore reads the directory again for each query, and a trailing space still
        // matches.
        stub.data().getJSONArray("directory").put(new JSONObject().put("number", "+15550104000").put("name", "Bob Dyer"));
        search.setQuery("bob ", false);
        shows(activity, "Bob Ray\nBob Jones\nBob Dyer");
    }

    @Test
    public void pendingNotificationsShowTheBadgeAndThePanelAndGoWhenCleared() throws Exception {
        HomeScreenActivity activity = start();
        Toolbar menuToolbar = activity.findViewById(R.id.menu_tool_bar);
        SlidingLayer panel = activity.findViewById(R.id.slidingLayer);
        JSONObject pending = stub.data().getJSONObject("notifications");
        // Two notifications are pending for the user; the second has type 1012 and the title the
        // panel is expected to show.
        pending.put("alice", new JSONArray().put(new JSONObject().put("title", "carol"))
                .put(new JSONObject().put("title", "Update available").put("type", 1012)));
        stub.data().getJSONObject("update").put("latestVersion", "2.0");
        // A connectivity-change broadcast is what makes the screen fetch the pending notifications
        // again; the test uses it three times.
        activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle(activity, panel::isOpened);
        assertTrue(menuToolbar.getNavigationIcon() instanceof LayerDrawable);
        assertEquals("Update available", ((TextView) activity.findViewById(R.id.notification)).getText().toString());
        // More opens the SystemNotificationsActivity and closes the panel.
        activity.findViewById(R.id.more).performClick();
        idle(activity);
        Intent list = HomeScreenSessionTest.started(activity, SystemNotificationsActivity.class.getName());
        assertFalse(panel.isOpened());
        // The list shows the notifications held; the one tapped goes back to the home screen.
        SystemNotificationsActivity notifications = Robolectric.buildActivity(SystemNotificationsActivity.class, list).setup().get();
        // The list is the first child of the content view; clicking an item sets the result that
        // is passed back below.
        shadowOf((ListView) ((ViewGroup) notifications.findViewById(android.R.id.content)).getChildAt(0))
                .clickFirstItemContainingText("Update available");
        // The result is handed to the home screen by hand, because the two activities are built
        // separately.
        shadowOf(activity).receiveResult(list, shadowOf(notifications).getResultCode(), shadowOf(notifications).getResultIntent());
        String update = "Version 2.0 of the app is available.";
        // The dialog text carries latestVersion from the stub's update data.
        idle(activity, () -> HomeScreenSessionTest.dialogTexts().contains(update));
        assertTrue(HomeScreenSessionTest.dialogTexts().contains(update));

        // While notifications are still pending, a new broadcast opens the panel again. Once the
        // list is emptied, the next broadcast closes it and removes the badge.
        activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle(activity, panel::isOpened);
        assertTrue(panel.isOpened());
        pending.put("alice", new JSONArray());
        activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle(activity, () -> !panel.isOpened());
        assertFalse(panel.isOpened());
        assertFalse(menuToolbar.getNavigationIcon() instanceof LayerDrawable);
    }

    @Test
    public void rotatingAPhoneKeepsTheScreen() throws Exception {
        // The controller is kept so the test can drive a configuration change and a recreation of
        // this activity.
        ActivityController<HomeScreenActivity> controller =
                Robolectric.buildActivity(HomeScreenActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        HomeScreenActivity activity = launch(controller);
        idle(activity);
        tap(activity, "Directory");
        // Adds the landscape qualifier. configurationChange keeps the same instance, as the next
        // assertion checks, and the screen, its title and its arrow survive.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle(activity);
        assertTrue(activity == controller.get());
        shows(activity, "Alice Moss\nBob Ray\nBob Jones\nTeam room");
        assertEquals("Directory", title(activity));
        // The content toolbar has its back arrow again.
        navigation(activity.findViewById(R.id.content_tool_bar)).performClick();
        idle(activity);
        assertNull(content(activity));

        // Created again by the system, the screen lists its side menu.
        controller.recreate();
        // recreate builds a new instance, so the test waits until its side menu list has an
        // adapter before looking for rows.
        HomeScreenActivity again = controller.get();
        idle(again, () -> again.<RecyclerView>findViewById(R.id.RecyclerView).getAdapter() != null);
        assertTrue(row(again, "Directory") != null);
    }

    @Test
    public void rotatingATabletKeepsTheSplitView() throws Exception {
        // The sw600dp qualifier gives a tablet layout, where content opens inside the fragment
        // tagged "SplitViewFragment".
        RuntimeEnvironment.setQualifiers("sw600dp");
        ActivityController<HomeScreenActivity> controller =
                Robolectric.buildActivity(HomeScreenActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        HomeScreenActivity activity = launch(controller);
        idle(activity);
        // The content pane lies beside the landing pane: the menu button is not covered.
        View menuPane = (View) activity.findViewById(R.id.menu_tool_bar).getParent();
        // The content pane starts at or after the right edge of the menu pane, so the two never
        // overlap.
        assertTrue(((View) activity.findViewById(R.id.content_tool_bar).getParent()).getLeft() >= menuPane.getRight());
        tap(activity, "Directory");
        SplitViewFragment split = (SplitViewFragment) activity.getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle(activity);
        // The split view still shows the directory after the rotation to landscape and again after
        // the one back to portrait.
        assertTrue(split.isShowing(ContactsFragment3.TAG));
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        idle(activity);
        assertTrue(split.isShowing(ContactsFragment3.TAG));
        // The first back removes the split view; the second, with only the landing page left,
        // moves the task to the background while the landing fragment stays added.
        back(activity);
        idle(activity);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SplitViewFragment"));
        // The landing page alone: back leaves the app as on a phone.
        back(activity);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame).isAdded());
    }
}
