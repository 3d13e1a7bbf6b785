package org.belrito.iris.activity;

import static org.belrito.iris.activity.HomeScreenBackgroundJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.gson.Gson;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.adapters.ContactListAdapter;
import org.belrito.iris.customviews.AvatarDrawable;
import org.belrito.iris.datamodel.MenuEntry;
import org.belrito.iris.fragments.CallSettingsFragment;
import org.belrito.iris.fragments.ContactListFragment;
import org.belrito.iris.fragments.ContactsFragment3;
import org.belrito.iris.fragments.HubCallSettingsFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.fragments.PersonalAssistantFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.fragments.StatusEditFragment;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.ConfigManager;
import org.belrito.iris.managers.NotificationManager2;
import org.belrito.iris.managers.UserSession;
import org.belrito.iris.session.AppSession;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Preferences;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private ActivityController<HomeScreenActivity> controller;
    private StubServer stub;

    /** Starts the home screen after a login: a stored session whose fast login already ran. */
    private HomeScreenActivity start() {
        try {
            stub = StubServer.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Preferences.putString(ApiClient.KEY_SERVER, stub.url());
        AppUtils.setLoggedIn(true);
        controller = HomeScreenBackgroundJobsTest.start();
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @After
    public void tearDown() {
        HomeScreenBackgroundJobsTest.destroyStarted();
        ConfigManager.applyConfig(null);
        UserSession.getInstance().setUserProfile(null);
        AppSession.getInstance().endCall();
        if (stub != null) {
            stub.stop();
        }
    }

    private static List<Integer> menuIds(HomeScreenActivity activity) {
        RecyclerView list = activity.findViewById(R.id.RecyclerView);
        ContactListAdapter adapter = (ContactListAdapter) list.getAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 1; i < adapter.getItemCount(); i++) {
            ids.add(idAt(adapter, i));
        }
        return ids;
    }

    private static int idAt(ContactListAdapter adapter, int position) {
        for (int id = 1000; id < 1100; id++) {
            if (adapter.getPositionForId(id) == position) {
                return id;
            }
        }
        return -1;
    }

    private static Fragment content(HomeScreenActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void tap(HomeScreenActivity activity, int menuId) {
        activity.onDrawerItemClicked(new MenuEntry(menuId, 0, 0));
        idle();
    }

    @Test
    public void sideMenuListsTheEntriesTheConfigurationEnables() {
        HomeScreenActivity activity = start();
        // No configuration yet: the dial pad counts as enabled; features that are off are left out.
        List<Integer> ids = menuIds(activity);
        assertEquals(1032, (int) ids.get(0));
        assertTrue(ids.contains(1009));
        assertTrue(ids.contains(1007));
        assertTrue(ids.contains(1021));
        assertFalse(ids.contains(1001));
        assertFalse(ids.contains(1025));
        assertFalse(ids.contains(1002));

        // A configuration that does not enable the dial pad: rebuilt from another thread, it is gone.
        ConfigManager.applyConfig(new ConfigDetailsBean());
        Thread worker = new Thread(() -> {
            activity.runOnUiThread(activity::updateSliderMenu);
            activity.postUiRefresh();
        });
        worker.start();
        try {
            worker.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
        ids = menuIds(activity);
        assertFalse(ids.contains(1009));
        assertTrue(ids.contains(1007));
    }

    @Test
    public void tappingEntriesOpensTheirScreensWithABackStackEntry() {
        HomeScreenActivity activity = start();
        ConfigManager.applyConfig(new ConfigDetailsBean());
        FragmentManager fm = activity.getSupportFragmentManager();
        int[] ids = {1015, 1014, 1034, 1007};
        Class<?>[] screens = {CallSettingsFragment.class, PersonalAssistantFragment.class, HubCallSettingsFragment.class,
                ContactsFragment3.class};
        for (int i = 0; i < ids.length; i++) {
            tap(activity, ids[i]);
            assertTrue(screens[i].isInstance(content(activity)));
            assertEquals(content(activity).getTag(), fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
            // The stack is trimmed back to the landing entry before each new screen (not over the directory).
            assertEquals(2, fm.getBackStackEntryCount());
        }
        tap(activity, 1001);
        assertTrue(fm.findFragmentById(R.id.menu_frame) instanceof MessagingFragment);
        // The header row (index 0) and entries not in the menu do nothing.
        Fragment shown = content(activity);
        tap(activity, 0);
        tap(activity, 1099);
        assertSame(shown, content(activity));
    }

    @Test
    public void onATabletTheSplitViewShowsTheEntry() {
        RuntimeEnvironment.setQualifiers("sw600dp");
        HomeScreenActivity activity = start();
        tap(activity, 1007);
        SplitViewFragment split = (SplitViewFragment) activity.getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
        assertNotNull(split);
        assertTrue(split.isShowing(ContactsFragment3.TAG));
        // Back closes the split view first.
        activity.onBackPressed();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SplitViewFragment"));
    }

    @Test
    public void toolbarFollowsTheScreenShown() {
        HomeScreenActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.content_tool_bar);
        TextView save = toolbar.findViewById(R.id.toolbar_cancel);
        // The landing page alone: no content toolbar.
        assertEquals(View.GONE, toolbar.getVisibility());

        // An edit screen gets the Save button.
        activity.getFragmentNavigator().push(new StatusEditFragment(), "StatusEditFragment");
        idle();
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(View.VISIBLE, save.getVisibility());
        assertEquals(activity.getString(R.string.save), save.getText().toString());

        // The web call settings screen asks for its own navigation; menu clicks are left to it meanwhile.
        ConfigManager.applyConfig(new ConfigDetailsBean());
        tap(activity, 1034);
        assertEquals(View.GONE, save.getVisibility());
        MenuItem search = ((Toolbar) toolbar).getMenu().findItem(R.id.action_search);
        assertFalse(activity.onOptionsItemSelected(search));
        assertNotNull(toolbar.getNavigationIcon());

        // Back pops it and the default navigation (the back arrow) returns.
        activity.onBackPressed();
        idle();
        assertNull(content(activity));
        assertEquals(View.GONE, toolbar.getVisibility());
        assertNull(toolbar.getNavigationIcon());
    }

    @Test
    public void backClosesDrawerThenSearchThenPopsThenMovesTaskToBack() {
        HomeScreenActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.DrawerLayout);
        tap(activity, 1015);
        drawer.openDrawer(android.view.Gravity.START, false);
        idle();
        activity.onBackPressed();
        idle();
        drawer.computeScroll();
        idle();
        assertFalse(drawer.isDrawerOpen(android.view.Gravity.START));
        assertTrue(content(activity) instanceof CallSettingsFragment);

        Toolbar toolbar = activity.findViewById(R.id.content_tool_bar);
        MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
        search.expandActionView();
        idle();
        assertTrue(search.isActionViewExpanded());
        activity.onBackPressed();
        idle();
        assertFalse(search.isActionViewExpanded());
        assertTrue(content(activity) instanceof CallSettingsFragment);

        activity.onBackPressed();
        idle();
        assertNull(content(activity));
        activity.onBackPressed();
        idle();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof MessagingFragment);
    }

    @Test
    public void searchHidesTheButtonAndCollapsingRestoresIt() {
        HomeScreenActivity activity = start();
        MessagingFragment messages = (MessagingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        View fab = messages.requireView().findViewById(R.id.messages_new_chat);
        Toolbar toolbar = activity.findViewById(R.id.content_tool_bar);
        MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
        search.expandActionView();
        idle();
        assertEquals(View.GONE, fab.getVisibility());
        assertTrue(activity.onQueryTextChange("ana"));
        search.collapseActionView();
        idle();
        assertEquals(View.VISIBLE, fab.getVisibility());
    }

    @Test
    public void notificationPanelTogglesAndOpensTheNotifications() {
        HomeScreenActivity activity = start();
        org.belrito.iris.customviews.SlidingLayer layer = activity.findViewById(R.id.slidingLayer);
        boolean opened = layer.isOpened();
        activity.findViewById(R.id.notificationPanel).performClick();
        idle();
        assertEquals(!opened, layer.isOpened());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SystemNotificationsActivity.class.getName(), next.getComponent().getClassName());
        activity.findViewById(R.id.cancel).performClick();
        idle();
        assertEquals(opened, layer.isOpened());
    }

    @Test
    public void menuKeyShowsTheOverflow() {
        HomeScreenActivity activity = start();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));

    }

    @Test
    public void rotatingATabletRebuildsTheLayoutWithTheSameScreen() {
        RuntimeEnvironment.setQualifiers("sw600dp");
        HomeScreenActivity activity = start();
        Fragment landing = activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        View oldList = activity.findViewById(R.id.RecyclerView);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle();
        assertSame(activity, controller.get());
        RecyclerView list = activity.findViewById(R.id.RecyclerView);
        assertFalse(list == oldList);
        assertSame(landing, activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame));
        assertNotNull(landing.getView());
        assertTrue(list.getAdapter().getItemCount() > 1);
    }

    @Test
    public void deepLinkHostsOpenTheirEntries() {
        HomeScreenActivity activity = start();
        assertTrue(activity.handleUri(Uri.parse("app://directory"), null));
        idle();
        assertTrue(content(activity) instanceof ContactsFragment3);
        assertTrue(activity.handleUri(Uri.parse("app://settings"), null));
        idle();
        assertTrue(content(activity) instanceof CallSettingsFragment);
        assertTrue(activity.handleUri(Uri.parse("app://close"), null));
        assertFalse(activity.handleUri(Uri.parse("app://nowhere"), null));
        assertTrue(content(activity) instanceof CallSettingsFragment);
    }

    @Test
    public void sideMenuHeaderShowsTheNameInTheConfiguredOrderAndTheAvatar() {
        Preferences.putBoolean("contactDisplaySortSettings", true);
        Preferences.putBoolean("displayFirstNameFirst", false);
        UserSession.getInstance().setUserProfile(new Gson().fromJson(
                "{\"userId\":\"alice@example.com\",\"firstName\":\"Alice\",\"lastName\":\"Example\"}", UserProfileData.class));
        HomeScreenActivity activity = start();
        // As after login (onUiReady): the header takes the stored profile.
        activity.loadUserProfile();
        idle();
        TextView header = activity.findViewById(R.id.slider_header);
        assertTrue(header.getText().toString().startsWith("Example, Alice"));
        assertTrue(((ImageView) activity.findViewById(R.id.slider_avatar)).getDrawable() instanceof AvatarDrawable);
    }

    @Test
    public void dialPadEntryIsDisabledDuringACall() {
        HomeScreenActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.DrawerLayout);
        ContactListAdapter adapter = (ContactListAdapter) ((RecyclerView) activity.findViewById(R.id.RecyclerView)).getAdapter();
        AppSession.getInstance().startCall(new Call("c1", "7000", false));
        drawer.openDrawer(Gravity.START, false);
        idle();
        assertFalse(adapter.getItemById(1009).isEnabled());
        drawer.closeDrawer(Gravity.START, false);
        AppSession.getInstance().endCall();
        drawer.openDrawer(Gravity.START, false);
        idle();
        assertTrue(adapter.getItemById(1009).isEnabled());
    }

    @Test
    public void hamburgerBadgeShowsPendingNotificationsAndGoesWhenTheyAreRead() throws Exception {
        HomeScreenActivity activity = start();
        Toolbar menuToolbar = activity.findViewById(R.id.menu_tool_bar);
        assertFalse(menuToolbar.getNavigationIcon() instanceof LayerDrawable);
        // Back online: the pending notifications are fetched; the badge and the panel show them.
        JSONObject pending = stub.data().getJSONObject("notifications");
        pending.put("alice", new JSONArray().put(new JSONObject().put("title", "Update available").put("type", 1012)));
        activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        waitFor(() -> menuToolbar.getNavigationIcon() instanceof LayerDrawable);
        assertEquals("Update available", ((TextView) activity.findViewById(R.id.notification)).getText().toString());

        // Read elsewhere: after the next fetch the badge goes when the root screen shows again.
        pending.put("alice", new JSONArray());
        activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        waitFor(() -> NotificationManager2.getInstance().getCount() == 0);
        tap(activity, 1015);
        activity.onBackPressed();
        idle();
        assertFalse(menuToolbar.getNavigationIcon() instanceof LayerDrawable);
    }

    @Test
    public void searchQueryReachesTheContactListOrTheSearchResults() {
        HomeScreenActivity activity = start();
        activity.showContactsFragment(null);
        idle();
        assertTrue(activity.onQueryTextChange("ana"));
        assertEquals("ana", ((TextView) content(activity).getView()).getText().toString());
        assertTrue(content(activity) instanceof ContactListFragment);
    }
}
