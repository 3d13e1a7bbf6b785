/*
 * Tests how the home screen reacts to system events and cleans up its broadcast receivers. setUp
 * sends RxJava's computation, IO and main-thread work to the trampoline scheduler, so Rx work runs
 * on the calling thread. It then reuses HomeScreenSessionTest.reset and that class's static stub.
 * tearDown destroys started activities, stops the server and resets the Rx plugins, so later test
 * classes get normal schedulers. Activities come from HomeScreenCallsTest.start. broadcast and
 * setConnected send system broadcasts and idle the main looper, so receivers have run before each
 * assertion.
 */
package org.belrito.iris.activity;

import static org.belrito.iris.activity.HomeScreenCallsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.redcentric.connect_mobile.R;

import org.belrito.iris.fragments.CallSettingsFragment;
import org.belrito.iris.fragments.GroupChatFragment;
import org.belrito.iris.managers.UserSession;
import org.belrito.iris.util.Preferences;
import org.belrito.iris.widget.CallFeatureWidgetProvider;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAccessibilityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import stubserver.StubServer;

/** The home screen's reactions to the system: network, data saver, contacts, clipboard, accessibility, widget. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenSystemEventsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        // With trampoline schedulers, work started by a broadcast finishes within the idle that
        // delivers it.
        RxJavaPlugins.setComputationSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        HomeScreenSessionTest.reset();
        // Copied after reset, because reset replaces the static field.
        stub = HomeScreenSessionTest.stub;
    }

    @After
    public void tearDown() {
        HomeScreenBackgroundJobsTest.destroyStarted();
        stub.stop();
        // Without these resets, the trampoline handlers would stay in force for every later test
        // in the JVM.
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    private void broadcast(String action) {
        // Sent on the application context. The idle delivers it to registered receivers before the
        // method returns.
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is Wi-Fi, available, and connected only when asked. Its detailed
        // state is CONNECTED or DISCONNECTED to match.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
        // Changing the shadow alone notifies nobody; the broadcast is what the app's receivers
        // react to.
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Test
    public void losingAndRegainingTheNetworkTogglesTheOfflineHeaderAndReconnects() throws Exception {
        HomeScreenActivity activity = start();
        View offline = activity.findViewById(R.id.network_error_bar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the side menu listens after 1 s
        setConnected(false);
        assertEquals(View.VISIBLE, offline.getVisibility());
        // The notification is added while offline, so its arrival shows that the app fetched again
        // after reconnecting.
        stub.data().getJSONObject("notifications").getJSONArray("alice").put(new JSONObject().put("title", "carol"));
        setConnected(true);
        assertEquals(View.GONE, offline.getVisibility());
        TextView notification = activity.findViewById(R.id.notification);
        HomeScreenBackgroundJobsTest.waitFor(() -> "carol".contentEquals(notification.getText()));
    }

    @Test
    public void aStartOfflineSignsInWhenTheNetworkReturns() throws Exception {
        // The device is offline before the start, so no sign-in can complete and no profile exists
        // yet.
        setConnected(false);
        start();
        assertNull(UserSession.getInstance().getUserProfile());
        setConnected(true);
        HomeScreenBackgroundJobsTest.waitFor(() -> UserSession.getInstance().getUserProfile() != null);
        assertEquals("alice@example.com", UserSession.getInstance().getUserId());
    }

    @Test
    public void dataSaverShowsTheRestrictionNoticeOnlyWhenRestricted() throws Exception {
        start();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clears toasts from the start, so the null check below sees only what this broadcast
        // caused.
        ShadowToast.reset();
        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED);
        broadcast(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        broadcast(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);
        assertEquals(app.getString(R.string.background_data_restricted), ShadowToast.getTextOfLatestToast());
    }

    private void phoneContacts(Object[][] names) {
        RoboCursor cursor = new RoboCursor();
        // Each row is a one-element array holding a contact's display name. Queries on
        // Contacts.CONTENT_URI return this cursor.
        cursor.setResults(names);
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.Contacts.CONTENT_URI, cursor);
    }

    @Test
    public void withContactSyncOnThePhonesContactsShowInTheDirectoryAndAChangeReloadsThem() throws Exception {
        // Without this permission the phone's contacts could not be read, even with contact sync
        // on.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The first sign-in brings the configuration (contact sync on); the next start reads and watches the contacts.
        start();
        // Destroys the screen and stops the server, so the next start runs as a new process with
        // the configuration already stored.
        HomeScreenBackgroundJobsTest.destroyStarted();
        stub.stop(); // a new process
        HomeScreenSessionTest.reset();
        stub = HomeScreenSessionTest.stub;
        phoneContacts(new Object[][]{{"Dana Scully"}});
        HomeScreenActivity activity = start();
        NavigationTest.tap(activity, "Directory");
        TextView directory = (TextView) NavigationTest.content(activity).getView();
        // The server's directory entries come first, followed by the phone's contacts.
        assertEquals("Alice Moss\nBob Ray\nBob Jones\nTeam room\nDana Scully", directory.getText().toString());
        // The cursor is swapped before observers are notified, so the reload reads the new rows.
        phoneContacts(new Object[][]{{"Dana Scully"}, {"Fox Mulder"}});
        // The contacts provider notifies its authority, which reaches observers of every contacts path.
        shadowOf(app.getContentResolver()).getContentObservers(ContactsContract.Contacts.CONTENT_URI)
                .forEach(observer -> observer.dispatchChange(false, ContactsContract.AUTHORITY_URI));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alice Moss\nBob Ray\nBob Jones\nTeam room\nDana Scully\nFox Mulder", directory.getText().toString());
    }

    @Test
    public void copyingTextShowsTheCopiedToastOncePerCopy() throws Exception {
        start();
        ShadowToast.reset();
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("t", "hello"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.content_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theScreenReaderHearsTheMessagesListUnlessAnInAppLinkCoversIt() throws Exception {
        HomeScreenActivity activity = start();
        View messages = activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame).requireView();
        ShadowAccessibilityManager reader = shadowOf(activity.getSystemService(AccessibilityManager.class));
        // The idle lets the app's accessibility-state listener run before the check.
        reader.setEnabled(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_YES, messages.getImportantForAccessibility());
        NavigationTest.tap(activity, "Team page");
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, messages.getImportantForAccessibility());
        // Turned off and on again while the link covers the list, the reader still does not hear it.
        reader.setEnabled(false);
        reader.setEnabled(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, messages.getImportantForAccessibility());
        // The link closed with the back key: the list is heard again.
        Dialog link = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(GroupChatFragment.TAG)).requireDialog();
        // Both the down and up events are sent, as a real back key press produces both.
        link.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        link.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        NavigationTest.idle(activity);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(GroupChatFragment.TAG));
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_YES, messages.getImportantForAccessibility());
    }

    @Test
    public void theWidgetShowsTheSignInStateAndItsSettingsButtonOpensCallSettings() throws Exception {
        // The user has placed the widget on the home screen.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(CallFeatureWidgetProvider.class, R.layout.widget_call_feature);
        HomeScreenActivity activity = start();
        assertEquals("Signed in", widgetText(widget));

        // The button starts the home screen, which runs: it gets the intent as a new one.
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.widget_settings).performClick();
        // The widget button's intent, found by its action, is delivered to the running activity as
        // a new intent.
        HomeScreenCallsTest.deliver(HomeScreenSessionTest.started(activity, "widget_settings"));
        assertTrue(NavigationTest.content(activity) instanceof CallSettingsFragment);

        NavigationTest.tap(activity, "Sign out");
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Signed out", widgetText(widget));
    }

    private String widgetText(int widget) {
        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
        return ((TextView) view.findViewById(R.id.widget_state)).getText().toString();
    }

    @Test
    public void everyReceiverRegisteredOnStartIsGoneAfterDestroy() throws Exception {
        // Taken before the start, so the counts below measure only what the start registers.
        int manifest = shadowOf(app).getRegisteredReceivers().size(); // the widget's
        HomeScreenActivity activity = start();
        ActivityController<HomeScreenActivity> controller = HomeScreenCallsTest.controller;
        String dnd = activity.getString(R.string.call_fwd_donotdisturb);
        // The screen's two, and the signed-in chat engine's, which outlives the screen until sign-out.
        HomeScreenSessionTest.settle(() -> shadowOf(app).getRegisteredReceivers().size() == manifest + 3);
        assertEquals(manifest + 3, shadowOf(app).getRegisteredReceivers().size());
        // While the screen's receivers are registered, the do-not-disturb broadcast sets the
        // preference.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(dnd).putExtra("donotdisturb_value", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Preferences.getBoolean("donotdisturb", false));

        controller.pause().stop().destroy();
        // After destroy, one registration is left beyond the manifest's, the chat engine's, since
        // no sign-out happened.
        assertEquals(manifest + 1, shadowOf(app).getRegisteredReceivers().size());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(dnd).putExtra("donotdisturb_value", false));
        shadowOf(Looper.getMainLooper()).idle();
        // It stays true after the false broadcast, showing that the screen's receiver no longer
        // hears it.
        assertTrue(Preferences.getBoolean("donotdisturb", false));
    }
}
