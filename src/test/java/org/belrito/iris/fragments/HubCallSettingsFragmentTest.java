/*
 * Robolectric tests of the web call settings page. Each test stores a session, sets up the stub's
 * data or a custom route, launches HomeScreenActivity and taps the side-menu entry. The outcome is
 * read from the ShadowWebView: content loaded with a base URL is the fetched page, while plain
 * loadData is the app's error page. The tests cover the services list, the visit cookie, moved and
 * failing pages, offline, a refused post retried once, WebView load errors, and a token refused
 * twice without a crash.
 */
package org.belrito.iris.fragments;

import static org.belrito.iris.activity.HomeScreenSessionTest.launch;
import static org.belrito.iris.activity.HomeScreenSessionTest.stub;
import static org.belrito.iris.activity.NavigationTest.back;
import static org.belrito.iris.activity.NavigationTest.idle;
import static org.belrito.iris.activity.NavigationTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.redcentric.connect_mobile.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.HomeScreenBackgroundJobsTest;
import org.belrito.iris.activity.HomeScreenSessionTest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** The web call settings page, opened from the side menu of the README's start. */
@RunWith(RobolectricTestRunner.class)
public class HubCallSettingsFragmentTest {

    /**
     * Set by start(); open() and tap need it, so each test calls start() first.
     */
    private HomeScreenActivity activity;

    @Before
    public void setUp() throws Exception {
        HomeScreenSessionTest.reset();
        HomeScreenSessionTest.storeSession("secret");
    }

    @After
    public void tearDown() {
        HomeScreenBackgroundJobsTest.destroyStarted();
        stub.stop();
    }

    private void start() throws Exception {
        activity = launch(new Intent(Intent.ACTION_MAIN));
        idle(activity);
    }

    /** Opens the page from the side menu; the page it shows (the settings, else the error page). */
    private ShadowWebView open() throws Exception {
        tap(activity, "Web call settings");
        ShadowWebView page = shadowOf((WebView) activity.findViewById(R.id.webview));
        // Waits until either kind of load is recorded: the page or the error page.
        idle(activity, () -> page.getLastLoadDataWithBaseURL() != null || page.getLastLoadData() != null);
        return page;
    }

    private String errorPage() throws Exception {
        return errorPage(open());
    }

    /** The error page as WebView reads it: the text of a data URL, up to a fragment. */
    private static String errorPage(ShadowWebView page) {
        // Prefixing the data URL scheme and taking the scheme-specific part percent-decodes the
        // text and cuts it at '#', so "a%20b#c" gives "a b".
        return Uri.parse("data:text/html," + page.getLastLoadData().data).getSchemeSpecificPart();
    }

    @Test
    public void showsThePageForTheSettingsPostedAndKeepsItsCookie() throws Exception {
        // Only the visible service may appear: the expected list holds Call Forwarding alone.
        stub.data().getJSONObject("config").put("services", new JSONArray()
                .put(new JSONObject().put("name", "Call Forwarding").put("visible", true))
                .put(new JSONObject().put("name", "Remote Office").put("visible", false)));
        start();
        ShadowWebView page = open();
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains(
                "<h1>Call settings</h1><p>alice@example.com android_Mob visit 1</p><ul><li>Call Forwarding</li></ul>"));
        // The page's base URL is the stub's URL plus web/callsettings, so stub.url() ends with a
        // slash.
        assertEquals(stub.url() + "web/callsettings", page.getLastLoadDataWithBaseURL().baseUrl);
        back(activity);
        // "visit 2" shows the stub counted the reopening as the same visitor, through the cookie
        // kept from the first load.
        assertTrue(open().getLastLoadDataWithBaseURL().data.contains("visit 2"));
    }

    @Test
    public void followsAMovedPageAndShowsTheErrorPageForAFailingOneOrOffline() throws Exception {
        start();
        JSONObject web = stub.data().getJSONObject("web");
        // The stub moves callsettings to settings2, and the shown base URL follows the move.
        web.getJSONObject("moved").put("callsettings", "settings2");
        web.getJSONObject("pages").put("settings2", "Call settings");
        assertEquals(stub.url() + "web/settings2", open().getLastLoadDataWithBaseURL().baseUrl);

        // From here on, settings2 answers 503, so the next opening must show the error page.
        web.getJSONObject("failing").put("settings2", 503);
        back(activity);
        assertTrue(errorPage().contains("Call settings cannot be reached right now."));
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the device is offline, and the same error text must appear.
        shadowOf(cm).setActiveNetworkInfo(null);
        back(activity);
        assertTrue(errorPage().contains("Call settings cannot be reached right now."));
    }

    @Test
    public void aPostRefusedOnceIsPostedAgainWithNoErrorPage() throws Exception {
        // The counter is atomic because the route handler runs on the stub server's thread, not
        // the test's.
        AtomicInteger posts = new AtomicInteger();
        stub.route("/web/callsettings", request -> {
            if (posts.incrementAndGet() == 1) {
                request.reply(401, "text/plain", "token expired");
            } else {
                request.reply(200, "text/html", "<html><body><h1>Call settings</h1></body></html>");
            }
        });
        start();
        tap(activity, "Web call settings");
        ShadowWebView page = shadowOf((WebView) activity.findViewById(R.id.webview));
        idle(activity, () -> page.getLastLoadDataWithBaseURL() != null);
        assertEquals(2, posts.get());
        // Two posts were made, and no plain data load happened, so the 401 was retried silently.
        assertNull(page.getLastLoadData());
    }

    @Test
    public void aFailingImageLeavesThePageAndTheFailingPageShowsTheErrorPage() throws Exception {
        start();
        ShadowWebView page = open();
        WebView view = activity.findViewById(R.id.webview);
        String url = page.getLastLoadDataWithBaseURL().baseUrl;
        // What the WebView engine reports: the page starts, then a load of it or of its image fails.
        page.getWebViewClient().onPageStarted(view, url, null);
        // This error is for an image, which is not the main frame, so the shown page must stay.
        page.getWebViewClient().onReceivedError(view, load(url + "/logo.png"), hostNotFound());
        assertNull(page.getLastLoadData());
        page.getWebViewClient().onReceivedError(view, load(url), hostNotFound());
        assertTrue(errorPage(page).contains("Call settings cannot be reached right now."));
    }

    private static WebResourceRequest load(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                // Any .png URL counts as a sub-resource; everything else counts as the main frame.
                return !url.endsWith(".png");
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        };
    }

    private static WebResourceError hostNotFound() {
        return new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "host not found";
            }
        };
    }

    @Test
    public void aTokenRefusedTwiceShowsTheErrorPageAndTheAppKeepsRunning() throws Exception {
        // A configured parameter replaces the user id, so the token no longer matches: 401, one retry, 401.
        stub.data().getJSONObject("config").put("parameters", new JSONArray()
                .put(new JSONObject().put("key", "userId").put("value", "mallory").put("type", "string")));
        List<Throwable> crashes = new ArrayList<>();
        // Uncaught exceptions from any thread are collected instead of ending the run, and the
        // system handler is restored in finally so later tests keep it.
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            start();
            assertTrue(errorPage().contains("Unauthorized"));
            idle(activity);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(system);
        }
        // Comparing with "[]" puts any collected crash into the failure message.
        assertEquals("[]", crashes.toString());
        assertFalse(activity.isFinishing());
    }
}
