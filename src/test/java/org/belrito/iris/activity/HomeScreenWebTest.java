/*
 * Robolectric tests of the home screen's web features: side menu rows that open configured web
 * links, either in the device browser or in an in-app WebView, and the configured landing page
 * shown in the menu frame at start. Every test begins from a reset, freshly stored session and
 * ends by destroying started background jobs and stopping the stub server. Configuration is edited
 * on stub.data() before launch, so the launched activity reads the edited values. Launching,
 * idling and tapping menu rows use the shared helpers of HomeScreenSessionTest and NavigationTest.
 */
package org.belrito.iris.activity;

import static org.belrito.iris.activity.HomeScreenSessionTest.launch;
import static org.belrito.iris.activity.HomeScreenSessionTest.storeSession;
import static org.belrito.iris.activity.HomeScreenSessionTest.stub;
import static org.belrito.iris.activity.NavigationTest.idle;
import static org.belrito.iris.activity.NavigationTest.row;
import static org.belrito.iris.activity.NavigationTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.redcentric.connect_mobile.R;

import org.belrito.iris.fragments.GroupChatFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Web link rows and the configured landing page, from the README's start. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenWebTest {

    @Before
    public void setUp() throws Exception {
        // Reset comes first and the session is stored after it, so each test's launch finds a
        // stored session on a clean state.
        HomeScreenSessionTest.reset();
        storeSession("secret");
    }

    @After
    public void tearDown() {
        // Started background jobs are destroyed before the stub stops; restart below keeps the
        // same order.
        HomeScreenBackgroundJobsTest.destroyStarted();
        stub.stop();
    }

    /** The address of the page the app opened in the browser, once it has; null if none opens. */
    public static String browsed(HomeScreenActivity activity) throws InterruptedException {
        // A one-element array lets the lambda set the result, since a lambda may only capture
        // effectively final locals.
        String[] page = new String[1];
        idle(activity, () -> {
            // Drains started intents until one is an ACTION_VIEW intent: any other action leaves
            // page[0] null and the loop moves on. Because idle calls this on every frame, an
            // intent started on a later frame is still caught. If idle runs out of frames first,
            // page[0] stays null.
            for (Intent next; page[0] == null && (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                page[0] = Intent.ACTION_VIEW.equals(next.getAction()) ? next.getDataString() : null;
            }
            return page[0] != null;
        });
        return page[0];
    }

    /**
     * The landing screen's view is either the WebView itself or a container whose first child is
     * the WebView.
     */
    static WebView webView(Fragment fragment) {
        View view = fragment.getView();
        return view instanceof WebView ? (WebView) view : (WebView) ((ViewGroup) view).getChildAt(0);
    }

    private static void landing(String target, String page) throws Exception {
        // The "{server}" prefix is expected to be replaced by the stub's address, e.g. page
        // "web/help?landing=2" loads stub.url() + "web/help?landing=2".
        stub.data().getJSONObject("config").put("deploymentModel", new JSONObject().put("targetType", target)
                .put("landingPageLink", new JSONObject().put("url", "{server}" + page)));
    }

    /** The app started again (a new process: new session and stand-in) with this landing page configured. */
    private static HomeScreenActivity restart(String target, String page) throws Exception {
        // Runs tearDown's steps, then setUp's, then configures the landing page, so the new launch
        // reads the new configuration.
        HomeScreenBackgroundJobsTest.destroyStarted();
        stub.stop();
        HomeScreenSessionTest.reset();
        storeSession("secret");
        landing(target, page);
        HomeScreenActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // Waits for either outcome, so the same helper serves a MESSAGING target and a WEB_VIEW
        // target.
        idle(activity, () -> landingScreen(activity) instanceof MessagingFragment
                || shadowOf(webView(landingScreen(activity))).getLastLoadedUrl() != null);
        return activity;
    }

    private static Fragment landingScreen(HomeScreenActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
    }

    @Test
    public void eachWebLinkRowShowsItsNameAndOpensItsOwnFilledAddress() throws Exception {
        // The phone numbers come from the user's own directory entry.
        stub.data().getJSONArray("directory").put(new JSONObject().put("userId", "alice@example.com")
                .put("number", "+15550100001").put("mobile", "+447700900001").put("extension", "2001"));
        // Link index 2 is the one the "Team page" row opens, as the assertion below shows. The
        // placeholders appended to its URL are filled from the user's directory entry.
        JSONObject team = stub.data().getJSONObject("config").getJSONObject("linkBean").getJSONArray("links").getJSONObject(2);
        team.put("url", team.getString("url") + "&w=%(WorkPhone)&m=%(MobilePhone)&x=%(Extension)");
        HomeScreenActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        idle(activity);
        assertNull(row(activity, "Old portal"));
        tap(activity, "Help desk");
        String browsed = browsed(activity);
        // The browser address carries the user id URL-encoded ("@" becomes %40) and the user's web
        // token from the stub data.
        assertEquals(stub.url() + "web/help?user=alice%40example.com&t="
                + stub.data().getJSONObject("webTokens").getString("alice@example.com"), browsed);

        tap(activity, "Team page");
        // Unlike Help desk, Team page opens in the app, inside the fragment tagged
        // GroupChatFragment.TAG. The "+" in each phone number is encoded as %2B.
        WebView page = webView(activity.getSupportFragmentManager().findFragmentByTag(GroupChatFragment.TAG));
        idle(activity, () -> shadowOf(page).getLastLoadedUrl() != null);
        assertEquals(stub.url() + "web/help?name=Alice&w=%2B15550100001&m=%2B447700900001&x=2001",
                shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void configuredLandingPageShowsAtStartAndFollowsTheConfiguration() throws Exception {
        // In the landing URL, %(BWUserID) is filled in without encoding: the expected address
        // keeps a literal "@".
        landing("WEB_VIEW", "web/help?landing=1&who=%(BWUserID)");
        ActivityController<HomeScreenActivity> controller =
                Robolectric.buildActivity(HomeScreenActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        HomeScreenActivity activity = launch(controller);
        idle(activity);
        WebView web = webView(landingScreen(activity));
        idle(activity, () -> shadowOf(web).getLastLoadedUrl() != null);
        String filled = stub.url() + "web/help?landing=1&who=alice@example.com";
        assertEquals(filled, shadowOf(web).getLastLoadedUrl());
        // Back in the foreground, the landing page loads again.
        web.loadUrl("about:blank");
        // Drives the same activity through stop, restart and resume; the same WebView must load
        // the filled address again.
        controller.pause().stop().restart().start().resume();
        idle(activity, () -> filled.equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals(filled, shadowOf(web).getLastLoadedUrl());

        // The next starts show the landing page the configuration names now: another page, then the messages.
        activity = restart("WEB_VIEW", "web/help?landing=2");
        assertEquals(stub.url() + "web/help?landing=2", shadowOf(webView(landingScreen(activity))).getLastLoadedUrl());
        // With target MESSAGING, a MessagingFragment fills the menu frame even though a URL is
        // configured.
        activity = restart("MESSAGING", "web/help");
        assertTrue(landingScreen(activity) instanceof MessagingFragment);
    }

    @Test
    public void unreadMessagesBadgeTheMenuButtonOverAWebLandingPage() throws Exception {
        landing("WEB_VIEW", "web/help");
        HomeScreenActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        idle(activity);
        Toolbar menuToolbar = activity.findViewById(R.id.menu_tool_bar);
        HomeScreenChatTest.push("m1", "u-ann", "room-1", "Hi", 1);
        // Waits until the pushed chat message has produced a notification before the drawer is
        // opened.
        HomeScreenSessionTest.settle(() -> HomeScreenChatTest.notification() != null);
        // Opening the menu redraws its button, with the badge while a message is unread.
        Drawable before = menuToolbar.getNavigationIcon();
        // The icon is captured before the drawer opens, and the reference comparison below detects
        // the redraw. A LayerDrawable is the badged icon; NavigationTest checks that the plain
        // icon is not one.
        HomeScreenSessionTest.openDrawer(activity);
        idle(activity, () -> menuToolbar.getNavigationIcon() != before);
        assertTrue(menuToolbar.getNavigationIcon() instanceof LayerDrawable);
    }
}
