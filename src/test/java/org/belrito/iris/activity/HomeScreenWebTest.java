package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.fragments.*;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.ConfigManager;
import org.belrito.iris.managers.UserSession;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Preferences;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenWebTest {

    private StubServer stub;
    private ActivityController<HomeScreenActivity> controller;

    @Before
    public void setUp() throws Exception {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        stub = StubServer.start();
    }

    @After
    public void tearDown() {
        HomeScreenBackgroundJobsTest.destroyStarted();
        AppUtils.dismissProgressDialog();
        stub.stop();
        RxJavaPlugins.reset();
    }

    @Test
    public void sideMenuListsTheEnabledDirectLinksAfterTheDivider() {
        HomeScreenActivity activity = start(links("direct", link("ext", "a"), disabled(link("ext", "b")), link("ext", "c")), null);
        List<Integer> icons = new ArrayList<>();
        int divider = -1;
        RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(R.id.RecyclerView)).getAdapter();
        for (int i = 1; i < adapter.getItemCount(); i++) {
            Drawable drawable = row(activity, i).getCompoundDrawables()[0];
            int icon = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
            if (icon == R.drawable.weblink_1 || icon == R.drawable.weblink_2 || icon == R.drawable.weblink_3) {
                icons.add(icon);
                divider = divider == -1 ? i - 1 : divider;
            }
        }
        assertEquals(Arrays.asList(R.drawable.weblink_1, R.drawable.weblink_3), icons);
        assertEquals("", row(activity, divider).getText().toString());
        assertNull(row(activity, divider).getCompoundDrawables()[0]);

        // Another link type gives one "Support links" entry; a rebuild does not duplicate it.
        ConfigManager.applyConfig(config(links("list", link("ext", "a"), link("ext", "b")), null));
        activity.updateSliderMenu();
        activity.updateSliderMenu();
        int count = 0;
        for (int i = 1; i < adapter.getItemCount(); i++) {
            count += "Support links".equals(row(activity, i).getText().toString()) ? 1 : 0;
        }
        assertEquals(1, count);
    }

    @Test
    public void openingAWebLinkFillsTheUsersDataAndTheLoginToken() throws Exception {
        LinkBean.Link ext = link("ext", "user=%(BWUserID)&name=%(firstname)&lang=%(Language)&t=%(OptionalBWToken)&mail=%(EMailAddress)&xsp=%(XSP)");
        HomeScreenActivity activity = start(links("direct", ext), null);
        row(activity, position(activity)).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        String token = stub.data().getJSONObject("webTokens").getString("alice");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(stub.url() + "web/help?user=alice&name=Zo%C3%AB%20Ann&lang=en&t=" + token + "&mail=&xsp="
                + stub.url().substring(7).replace(":", "%3A").replace("/", ""),
                browser.getDataString());
    }

    @Test
    public void webLinksOpenWhereTheyAskAndNotWhilePausedOrFetching() throws Exception {
        LinkBean.Link plain = link(null, "t=%(OptionalBWToken)&x=%(BWToken)");
        LinkBean.Link main = link("main", "u=%(BWUserID)");
        HomeScreenActivity activity = start(links("direct", plain, main), "web/help?landing");

        activity.awaitLoginToken();
        activity.loadWebLink(plain, true, true);
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.cancelAwaitLoginToken();
        activity.loadWebLink(plain, false, false);
        idle();
        String token = stub.data().getJSONObject("webTokens").getString("alice");
        assertEquals(stub.url() + "web/help?t=0&x=" + token,
                shadowOf(webView(activity, WebViewFragment.TAG)).getLastLoadedUrl());

        activity.showWebLink(main);
        idle();
        activity.loadWebLink(main, true, true);
        idle();
        assertEquals(stub.url() + "web/help?u=alice", shadowOf(webView(activity, GroupChatFragment.TAG)).getLastLoadedUrl());
        activity.dismissWebLink();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(GroupChatFragment.TAG));

        controller.pause();
        activity.loadWebLink(plain, true, true);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void landingWebPageShowsAndReloadsOnConfigAndForeground() {
        HomeScreenActivity activity = start(null, "web/help?landing=1");
        WebView web = webView(activity, WebViewFragment.TAG);
        assertEquals(stub.url() + "web/help?landing=1", shadowOf(web).getLastLoadedUrl());

        ConfigManager.applyConfig(config(null, "web/help?landing=2"));
        activity.onConfigDownloaded();
        idle();
        assertEquals(stub.url() + "web/help?landing=2", shadowOf(web).getLastLoadedUrl());

        web.loadUrl("about:blank");
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals(stub.url() + "web/help?landing=2", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void settingsScreensOpenInTheContentFrameWithTheirBackStackEntry() {
        HomeScreenActivity activity = start(null, null);
        FragmentManager fm = activity.getSupportFragmentManager();
        Object[][] screens = {
                {(Runnable) () -> activity.showCallSettings(null, null), CallSettingsFragment.TAG},
                {(Runnable) () -> activity.showCallForwardSettings(201, null), CallForwardSettingsFragment.TAG},
                {(Runnable) () -> activity.showCallFrom(null), "CallFromFragment"},
                {(Runnable) () -> activity.showAnyWhere(null), AnywhereFragment.TAG},
                {(Runnable) () -> activity.showAddLocation("2000", null), AddLocationFragment.TAG},
                {(Runnable) () -> activity.showDialingService(null), DialingServiceFragment.TAG},
                {(Runnable) () -> activity.showMeeting(null), MeetingFragment.TAG},
                {(Runnable) () -> activity.openGroupMemberList(new ArrayList<>(), null), GroupMemberFragment.TAG},
                {(Runnable) () -> activity.launchMenuOption(0, 1014, null, null), PersonalAssistantFragment.TAG},
                {(Runnable) () -> activity.launchMenuOption(0, 1019, null, null), AboutFragment.TAG},
        };
        for (Object[] screen : screens) {
            ((Runnable) screen[0]).run();
            idle();
            Fragment shown = fm.findFragmentByTag((String) screen[1]);
            assertNotNull((String) screen[1], shown);
            assertEquals(screen[1], fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
            if (!(shown instanceof AboutFragment)) {
                assertEquals(R.id.content_frame, shown.getId());
            }
        }
        activity.showUpdatePasswordFragment();
        idle();
        assertNotNull(fm.findFragmentByTag(UpdatePasswordFragment.TAG));
    }

    @Test
    public void configurationResetDropsTheConfigAndReportsTwentySecondsLater() {
        HomeScreenActivity activity = start(null, null);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText("before");
        activity.resetConfiguration();
        assertNull(ConfigManager.getConfig());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals("before", clipboard.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(UserSession.getInstance().getClipboardText(), clipboard.getText().toString());
    }

    /**
     * Starts the home screen after a login (a stored session whose fast login already ran), with the user, the
     * server address and the configuration set.
     */
    private HomeScreenActivity start(LinkBean links, String landing) {
        Preferences.putString(ApiClient.KEY_SERVER, stub.url());
        AppUtils.setLoggedIn(true);
        Preferences.putInt("landing_page", landing != null ? DeploymentModel.TargetType.WEB_VIEW.ordinal() : -1);
        UserSession.getInstance().setLoggingOut(false);
        UserSession.getInstance().setUserProfile(bean(new UserProfileData(), "userId", "alice", "firstName", "Zoë Ann"));
        ConfigManager.applyConfig(config(links, landing));
        controller = HomeScreenBackgroundJobsTest.start();
        idle();
        while (shadowOf(controller.get()).getNextStartedActivity() != null) {
            // the start's own requests (permissions) are not under test
        }
        return controller.get();
    }

    private ConfigDetailsBean config(LinkBean links, String landing) {
        DeploymentModel deployment = landing == null ? null
                : bean(new DeploymentModel(), "landingPageLink", bean(new LinkBean.Link(), "url", stub.url() + landing));
        return bean(new ConfigDetailsBean(), "linkBean", links, "deploymentModel", deployment);
    }

    private static LinkBean links(String type, LinkBean.Link... links) {
        return bean(new LinkBean(), "type", type, "enabled", true, "links", Arrays.asList(links));
    }

    /** A link to the stand-in's help page. */
    private LinkBean.Link link(String target, String query) {
        return bean(new LinkBean.Link(), "url", stub.url() + "web/help?" + query, "target", target,
                "encode", true, "enabled", true);
    }

    private static LinkBean.Link disabled(LinkBean.Link link) {
        return bean(link, "enabled", false);
    }

    private static TextView row(HomeScreenActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.RecyclerView);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(activity), adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        View view = holder.itemView;
        return view instanceof TextView ? (TextView) view : (TextView) ((FrameLayout) view).getChildAt(0);
    }

    private static int position(HomeScreenActivity activity) {
        RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(R.id.RecyclerView)).getAdapter();
        return ((org.belrito.iris.adapters.ContactListAdapter) adapter)
                .getPositionForId(activity.getResources().getInteger(R.integer.menu_support_link_id));
    }

    private static WebView webView(HomeScreenActivity activity, String tag) {
        View view = activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
        return view instanceof WebView ? (WebView) view : (WebView) ((FrameLayout) view).getChildAt(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T bean(T bean, Object... fieldsAndValues) {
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
