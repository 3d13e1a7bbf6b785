/*
 * Runs the login screens under Robolectric against the stub server shared with
 * HomeScreenSessionTest, checking the path from a first start through the form to the home screen.
 * Helpers here chain the screens: launch gives the launcher's screen, loginScreen builds the login
 * screen it opened, fill types into the form and taps continue, and home builds the home screen
 * the login screen finished into. The home screen decides the sign-in, so a refused password comes
 * back as a new login screen reopened from home. Other tests reuse loginScreen, fill and home.
 */
package com.belrito.android.common.login;

import static org.belrito.iris.activity.HomeScreenSessionTest.launch;
import static org.belrito.iris.activity.HomeScreenSessionTest.settle;
import static org.belrito.iris.activity.HomeScreenSessionTest.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belrito.android.common.resources.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.HomeScreenBackgroundJobsTest;
import org.belrito.iris.activity.HomeScreenSessionTest;
import org.belrito.iris.activity.HomeScreenWebTest;
import org.belrito.iris.activity.NavigationTest;
import org.belrito.iris.managers.UserSession;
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

/**
 * Robolectric supplies the Android framework and shadows, so activities run on the JVM and their
 * started intents can be read back.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void startServer() throws Exception {
        // The stub is stopped after every test, so each test relies on this shared reset to have
        // it ready again.
        HomeScreenSessionTest.reset();
    }

    @After
    public void stopServer() {
        // Destroys the activities the test started before the stub stops, so none is still working
        // against the stub when the next test begins.
        HomeScreenBackgroundJobsTest.destroyStarted();
        stub.stop();
    }

    /** The login screen the screen opened. */
    public static LoginActivity loginScreen(Activity from) {
        // The assertion fails the test when the screen started no login screen; setup runs create,
        // start and resume, so the form is ready to fill.
        Intent login = HomeScreenSessionTest.started(from, LoginActivity.class.getName());
        assertNotNull(login);
        return Robolectric.buildActivity(LoginActivity.class, login).setup().get();
    }

    /** The login screen of a first start: the launcher's screen finds no session and opens it. */
    private static LoginActivity firstStart() throws Exception {
        // The launcher's main intent with no stored session makes the launched screen open the
        // login screen.
        return loginScreen(launch(new Intent(Intent.ACTION_MAIN)));
    }

    /** Types the values into the form's fields (null leaves a field as it is) and taps its continue button. */
    public static void fill(Activity screen, String server, String user, String password) {
        // The two arrays pair by index: server, user, password; e.g. fill(login, null, null,
        // "wrong") keeps the server and "alice" typed earlier and changes only the password.
        int[] ids = {R.id.login_server, R.id.login_user, R.id.login_password};
        String[] values = {server, user, password};
        for (int i = 0; i < ids.length; i++) {
            if (values[i] != null) {
                ((EditText) screen.findViewById(ids[i])).setText(values[i]);
            }
        }
        screen.findViewById(R.id.login_continue).performClick();
    }

    /** Starts the home screen the login screen opened. */
    public static HomeScreenActivity home(LoginActivity login) throws Exception {
        // Continuing must finish the login screen and start the home screen with launch_login set;
        // the home screen then does the sign-in.
        assertTrue(login.isFinishing());
        Intent home = shadowOf(login).getNextStartedActivity();
        assertTrue(home.getBooleanExtra("launch_login", false));
        return launch(home);
    }

    private static String message(Activity login) {
        TextView message = login.findViewById(R.id.login_message);
        // Null when the message view is hidden, so comparing with an expected string fails
        // whenever no message is shown.
        return message.getVisibility() == View.VISIBLE ? message.getText().toString() : null;
    }

    @Test
    public void loginRefusesAnEmptyFieldAndAWrongPasswordAndSignsInWithTheRightOne() throws Exception {
        LoginActivity login = firstStart();
        // An empty password puts the field's error on it and keeps the login screen open, so no
        // request is made.
        fill(login, stub.url(), "alice", "");
        assertEquals("Please fill in this field.", ((EditText) login.findViewById(R.id.login_password)).getError().toString());
        assertFalse(login.isFinishing());

        fill(login, null, null, "wrong");
        // The wrong password is still handed to the home screen, which refuses it and reopens the
        // login screen with the failure message and the user name kept.
        LoginActivity again = loginScreen(home(login));
        assertEquals(again.getString(R.string.login_failed), message(again));
        assertEquals("alice", ((EditText) again.findViewById(R.id.login_user)).getText().toString());

        fill(again, null, null, "secret");
        HomeScreenActivity home = home(again);
        assertFalse(home.isFinishing());
        // Login state 5 is what the home screen reaches after a successful sign-in in these tests.
        assertEquals(5, UserSession.getInstance().getLoginState());
        // The refused attempt's clean-up does not outlive the sign-in: a web link row opens its page.
        NavigationTest.tap(home, "Help desk");
        assertNotNull(HomeScreenWebTest.browsed(home));
    }

    @Test
    public void editedLoginInfoIsUsedByTheNextSignIn() throws Exception {
        LoginActivity login = firstStart();
        login.findViewById(R.id.login_edit_info).performClick();
        // The edit info screen is the same form under another label, so fill drives it too.
        EditLoginInfoActivity edit = Robolectric.buildActivity(EditLoginInfoActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals("Save", ((TextView) edit.findViewById(R.id.login_continue)).getText().toString());
        // The .invalid domain never resolves, so the fetch it starts can only be cancelled or
        // fail.
        fill(edit, "http://old.invalid/", "alice", "secret");
        // Cancelling the SSO fetch goes back to the form.
        edit.findViewById(R.id.login_cancel).performClick();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.login_server_number_fragment).getVisibility());
        fill(edit, stub.url(), null, null);
        // Continuing with the stub's address shows the loading layout while the list is fetched;
        // settle then waits until the edit screen finishes.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.login_loading_layout).getVisibility());
        settle(edit::isFinishing);

        LoginActivity edited = Robolectric.buildActivity(LoginActivity.class, shadowOf(edit).getNextStartedActivity()).setup().get();
        // The login screen the edit screen started reports that the server changed and shows the
        // new address, so only the password needs typing.
        assertEquals(edited.getString(R.string.login_server_changed), message(edited));
        assertEquals(stub.url(), ((EditText) edited.findViewById(R.id.login_server)).getText().toString());
        fill(edited, null, null, "secret");
        assertFalse(home(edited).isFinishing());
        assertEquals(5, UserSession.getInstance().getLoginState());
    }

    @Test
    public void theEditScreenLeftByBackWhileTheListIsFetchedOpensNoLoginScreen() throws Exception {
        // Delays the SSO list by 500 ms, so the edit screen can be left while the request is still
        // pending.
        stub.route("/slow/sso", request -> {
            Thread.sleep(500);
            request.json(200, new JSONArray());
        });
        LoginActivity login = firstStart();
        login.findViewById(R.id.login_edit_info).performClick();
        ActivityController<EditLoginInfoActivity> edit = Robolectric.buildActivity(EditLoginInfoActivity.class,
                shadowOf(login).getNextStartedActivity()).setup();
        // The "slow/" suffix on the stub's address sends the list request to the delayed route.
        fill(edit.get(), stub.url() + "slow/", "alice", "secret");
        // The system's back key: the screen finishes and is destroyed while the list is on its way.
        edit.get().onBackPressed();
        edit.pause().stop().destroy();
        // Waits longer than the route's 500 ms delay, so the response has arrived before the
        // started intents are checked.
        Thread.sleep(1000);
        // Drains every intent the edit screen started; none may reopen the login screen for edited
        // info.
        for (Intent started; (started = shadowOf(edit.get()).getNextStartedActivity()) != null; ) {
            assertNotEquals(LoginActivity.ACTION_EDIT_LOGIN_INFO, started.getAction());
        }
    }

    @Test
    public void aManagedAppWithSsoFetchesTheListWithoutTheForm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Application restrictions as a device manager would set them: the login info cannot be
        // edited and SSO is on.
        Bundle managed = new Bundle();
        managed.putBoolean("loginEditable", false);
        managed.putBoolean("ssoEnabled", true);
        shadowOf((UserManager) context.getSystemService(Context.USER_SERVICE))
                .setApplicationRestrictions(context.getPackageName(), managed);
        // Adds a second provider after the one the stub data already holds, so the list has two
        // names in order.
        stub.data().getJSONArray("sso").put(new JSONObject().put("name", "Other SSO").put("url", "https://other.example/"));
        // A returning user whose password no longer signs in: the server the list comes from is known.
        HomeScreenSessionTest.storeSession("old");
        LoginActivity login = loginScreen(launch(new Intent(Intent.ACTION_MAIN)));
        login.findViewById(R.id.login_edit_info).performClick();
        EditLoginInfoActivity skipped = Robolectric.buildActivity(EditLoginInfoActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        // With editing locked the form stays hidden, and the edit screen fetches the list from the
        // stored session's server on its own.
        assertEquals(View.GONE, skipped.findViewById(R.id.login_server_number_fragment).getVisibility());
        settle(skipped::isFinishing);
        Intent reopened = shadowOf(skipped).getNextStartedActivity();
        assertEquals(LoginActivity.ACTION_EDIT_LOGIN_INFO, reopened.getAction());
        // The login screen lists the providers' names under the form.
        LoginActivity sso = Robolectric.buildActivity(LoginActivity.class, reopened).setup().get();
        // The names are joined with a line break in the order the server sent them.
        assertEquals("Example SSO\nOther SSO", ((TextView) sso.findViewById(R.id.login_sso_list)).getText().toString());
    }
}
