package org.belrito.iris.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.belrito.android.umslibrary.model.CallSettingParameter;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.ServiceSettings;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.HomeScreenBackgroundJobsTest;
import org.belrito.iris.activity.HomeScreenSessionTest;
import org.belrito.iris.managers.ConfigManager;
import org.belrito.iris.managers.UserSession;
import org.belrito.iris.util.Preferences;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Supplier;

import io.reactivex.plugins.RxJavaPlugins;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HubCallSettingsFragmentTest {

    private StubServer stub;
    private HomeScreenActivity activity;

    @Before
    public void setUp() throws Exception {
        RxJavaPlugins.setErrorHandler(e -> { });
        stub = StubServer.start();
        activity = HomeScreenBackgroundJobsTest.started(Robolectric.buildActivity(HomeScreenActivity.class).setup()).get();
        Preferences.putString("uServerAdd", stub.url());
        HomeScreenSessionTest.storeToken();
        UserSession.getInstance().setLoggingOut(false);
        UserSession.getInstance().setUserProfile(bean(new UserProfileData(), "userId", "alice"));
    }

    @After
    public void tearDown() {
        HomeScreenBackgroundJobsTest.destroyStarted();
        stub.stop();
        RxJavaPlugins.reset();
    }

    @Test
    public void postsTheSettingsRequestAndShowsTheReturnedPageWithItsCookie() {
        configure("web/callsettings", new CallSettingParameter[0]);
        ShadowWebView page = open();
        String html = await(() -> page.getLastLoadDataWithBaseURL() == null ? null : page.getLastLoadDataWithBaseURL().data);
        assertTrue(html, html.contains("<h1>Call settings</h1><p>alice android_Mob visit 1</p><ul><li>Call Forwarding</li></ul>"));
        assertEquals(stub.url() + "web/callsettings", page.getLastLoadDataWithBaseURL().baseUrl);

        ShadowWebView again = open();
        String second = await(() -> again.getLastLoadDataWithBaseURL() == null ? null : again.getLastLoadDataWithBaseURL().data);
        assertTrue(second, second.contains("visit 2"));
    }

    @Test
    public void followsRedirectsAndShowsErrorPagesForFailures() {
        configure("web/settings", new CallSettingParameter[0]);
        ShadowWebView moved = open();
        await(() -> moved.getLastLoadDataWithBaseURL() == null ? null : moved.getLastLoadDataWithBaseURL().data);
        assertEquals(stub.url() + "web/callsettings", moved.getLastLoadDataWithBaseURL().baseUrl);

        for (String path : Arrays.asList("web/nothing", "web/maintenance")) {
            configure(path, new CallSettingParameter[0]);
            assertTrue(path, errorPage(open()).contains("Call settings cannot be reached right now."));
        }

        // A configured parameter replaces the user id, so the token no longer matches: 401, one retry, 401.
        configure("web/callsettings", new CallSettingParameter[]{
                bean(new CallSettingParameter(), "key", "userId", "value", "mallory", "type", "string")});
        assertTrue(errorPage(open()).contains("Unauthorized"));

        configure("web/callsettings", new CallSettingParameter[0]);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(errorPage(open()).contains("Call settings cannot be reached right now."));
    }

    @Test
    public void webViewAuthFailureRetriesOnceThenShowsTheAuthenticationPage() {
        configure("web/callsettings", new CallSettingParameter[0]);
        ShadowWebView page = open();
        WebView webView = activity.findViewById(R.id.webview);
        String url = stub.url() + "web/callsettings";
        page.getWebViewClient().onPageStarted(webView, url, null);
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "POST"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        WebResourceResponse unauthorized = new WebResourceResponse("text/html", "UTF-8", 401, "Unauthorized", null, null);
        page.getWebViewClient().onReceivedHttpError(webView, request, unauthorized);
        assertEquals(null, page.getLastLoadData());
        page.getWebViewClient().onReceivedHttpError(webView, request, unauthorized);
        assertTrue(page.getLastLoadData().data.contains("Could not sign in to Call settings."));
    }

    private void configure(String path, CallSettingParameter[] parameters) {
        ServiceSettings shown = bean(new ServiceSettings(), "name", "Call Forwarding", "visible", true);
        ServiceSettings hidden = bean(new ServiceSettings(), "name", "Remote Office", "visible", false);
        ConfigManager.applyConfig(bean(new ConfigDetailsBean(), "webCallSettingsUrl", stub.url() + path,
                "services", Arrays.asList(shown, hidden), "parameters", Arrays.asList(parameters)));
    }

    /** Opens the web call settings from the home screen, as its menu does. */
    private ShadowWebView open() {
        activity.showHubCallSettings(null);
        shadowOf(activity.getMainLooper()).idle();
        HubCallSettingsFragment fragment = (HubCallSettingsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(HubCallSettingsFragment.TAG);
        return shadowOf((WebView) fragment.getView().findViewById(R.id.webview));
    }

    private static String errorPage(ShadowWebView page) {
        return await(() -> page.getLastLoadData() == null ? null : page.getLastLoadData().data);
    }

    private static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 10000;
        while (value.get() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return value.get();
    }

    static <T> T bean(T bean, Object... fieldsAndValues) {
        try {
            for (int i = 0; i < fieldsAndValues.length; i += 2) {
                Field field = bean.getClass().getDeclaredField((String) fieldsAndValues[i]);
                field.setAccessible(true);
                field.set(bean, fieldsAndValues[i + 1]);
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
