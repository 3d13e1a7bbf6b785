/*
 * Tests the home screen's presence updates and its phone number prompt against the server from
 * HomeScreenSessionTest. It also holds the static record of started activity controllers that
 * other test classes use to clean up. Every test begins from reset and a stored session, then
 * calls launch, which keeps the activity for the helpers. waitFor advances the main looper in
 * small steps until a condition holds, because server answers come back on other threads.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.redcentric.connect_mobile.R;

import org.belrito.iris.adapters.ContactListAdapter;
import org.belrito.iris.conversation.ConversationController;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Presence jobs of the home screen against the stand-in UMS server, from the README's start. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenBackgroundJobsTest {

    /**
     * Set by launch and read by header and prompts, so launch must come first in each test.
     */
    private HomeScreenActivity activity;

    @Before
    public void setUp() throws Exception {
        HomeScreenSessionTest.reset();
        HomeScreenSessionTest.storeSession("secret");
    }

    /** The README's start: the launcher opens the home screen on the stored session. */
    private HomeScreenActivity launch() throws InterruptedException {
        return activity = HomeScreenSessionTest.launch(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void tearDown() {
        destroyStarted();
        // Screens are destroyed and the chat logged out before the server stops.
        HomeScreenSessionTest.stub.stop();
    }

    /** Destroys the screens a test started and logs their chat out, so neither outlives it. */
    public static void destroyStarted() {
        destroyScreens();
        // Logging out after the screens are gone keeps the chat session from carrying into the
        // next test.
        ConversationController.getInstance().logout();
    }

    /** Destroys the screens a test started, as the system does when the app's task goes. */
    public static void destroyScreens() {
        for (ActivityController<HomeScreenActivity> controller : STARTED) {
            // Controllers whose activity a test already destroyed are skipped. The rest go through
            // pause, stop and destroy in lifecycle order.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // The list is static and shared by all test classes, so it is cleared for the next test.
        STARTED.clear();
    }

    private static final List<ActivityController<HomeScreenActivity>> STARTED = new ArrayList<>();

    /** Keeps the started screen for {@link #destroyStarted()}. */
    public static ActivityController<HomeScreenActivity> started(ActivityController<HomeScreenActivity> controller) {
        STARTED.add(controller);
        return controller;
    }

    /** Settles the main looper until the condition holds (answers arrive on OkHttp's threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 20 ms of real time and also runs 20 ms of main looper time. Up to 250
        // rounds give about 5 s before the final assertion fails.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    private String header() {
        RecyclerView list = activity.findViewById(R.id.RecyclerView);
        // Reads the profile header held by the side menu's adapter; its text carries the user's
        // presence.
        return String.valueOf(((ContactListAdapter) list.getAdapter()).getProfileHeader().getText());
    }

    /** The presence status of the signed-in user (the stand-in profile's user id). */
    private void setStatus(String status) throws Exception {
        // Changes what the server answers for this user's presence on its next request.
        HomeScreenSessionTest.stub.data().getJSONObject("presence").getJSONObject("status").put("alice@example.com", status);
    }

    @Test
    public void selfPresencePushShowsTheNewOwnPresence() throws Exception {
        launch();
        setStatus("Do not disturb");
        Bundle message = new Bundle();
        // The push is a Bundle under the "message" extra, sent locally on the action named by
        // gcm_broadcast_event_name.
        message.putString("type", "SelfPresence");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(activity.getString(R.string.gcm_broadcast_event_name)).putExtra("message", message));
        waitFor(() -> header().contains("Do not disturb"));
        // The header's avatar marks it in red.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        Drawable avatar = activity.<ImageView>findViewById(R.id.slider_avatar).getDrawable();
        avatar.setBounds(0, 0, 100, 100);
        avatar.draw(canvas);
        assertEquals(0xFFC62828, shadowOf(canvas).getDrawnCircle(1).paint.getColor());
    }

    @Test
    public void drawerOpenShowsThePresenceTheServerAnsweredOnThatOpen() throws Exception {
        launch();
        setStatus("Busy");
        // Each open asks the server for its data, presence with it, however soon after the start's request.
        assertFalse(header().contains("Busy"));
        // Opening without animation runs the open at once.
        activity.<DrawerLayout>findViewById(R.id.DrawerLayout).openDrawer(Gravity.START, false);
        waitFor(() -> header().contains("Busy"));
    }

    /** The phone number prompts shown so far. */
    private List<AlertDialog> prompts() {
        List<AlertDialog> prompts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Robolectric keeps every dialog shown during the test, so matching on the title
            // counts all prompts shown so far, across launches.
            if (activity.getString(R.string.phone_number_title).equals(String.valueOf(shadowOf(dialog).getTitle()))) {
                prompts.add((AlertDialog) dialog);
            }
        }
        return prompts;
    }

    /** With the configuration asking for it, the first start asks once it is in; an empty Save asks again, the answer ends it. */
    private void answerTheNumberPrompt(int button, String number) throws Exception {
        // The flag must be in the server's configuration before launch, or no prompt is shown.
        HomeScreenSessionTest.stub.data().getJSONObject("config").put("phoneNumberEnabled", true);
        launch();
        assertEquals(1, prompts().size());
        // Save with an empty field shows a second prompt. Idling the looper lets it appear before
        // it is read at index 1.
        prompts().get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = prompts().get(1);
        ((EditText) shadowOf(prompt).getView()).setText(number);
        prompt.getButton(button).performClick();
        // A second launch must add no prompt, so the count stays at 2 whichever button ended the
        // first.
        launch();
        assertEquals(2, prompts().size());
    }

    @Test
    public void theMobileNumberTheUserSavesIsNotAskedForAgain() throws Exception {
        answerTheNumberPrompt(DialogInterface.BUTTON_POSITIVE, "+447700900123");
    }

    @Test
    public void aSkippedMobileNumberIsNotAskedForAgain() throws Exception {
        answerTheNumberPrompt(DialogInterface.BUTTON_NEGATIVE, "");
    }
}
