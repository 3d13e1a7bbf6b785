package com.belrito.android.common.login;

import static org.belrito.iris.activity.HomeScreenSessionTest.launch;
import static org.belrito.iris.activity.HomeScreenSessionTest.opened;
import static org.belrito.iris.activity.HomeScreenSessionTest.settle;
import static org.belrito.iris.activity.HomeScreenSessionTest.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belrito.android.common.resources.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.HomeScreenBackgroundJobsTest;
import org.belrito.iris.activity.HomeScreenSessionTest;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.UserSession;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Preferences;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void startServer() throws Exception {
        HomeScreenSessionTest.reset();
    }

    @After
    public void stopServer() {
        HomeScreenBackgroundJobsTest.destroyStarted();
        stub.stop();
    }

    /** Fills the form, continues, and starts the home screen the login opened. */
    private HomeScreenActivity signIn(LoginActivity login, String password) throws Exception {
        ((EditText) login.findViewById(R.id.login_server)).setText(stub.url());
        ((EditText) login.findViewById(R.id.login_user)).setText("alice");
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_continue).performClick();
        assertTrue(login.isFinishing());
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("launch_login", false));
        return launch(home);
    }

    @Test
    public void loginSignsInOrEndsOnTheLoginScreenWithAMessage() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.GONE, login.findViewById(R.id.login_message).getVisibility());
        HomeScreenActivity home = signIn(login, "secret");
        assertEquals(5, UserSession.getInstance().getLoginState());
        assertFalse(home.isFinishing());
        assertTrue(AppUtils.isLoggedIn());
        assertEquals(stub.url(), Preferences.getString(ApiClient.KEY_SERVER, null));

        HomeScreenActivity refused = signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "wrong");
        assertEquals(6, UserSession.getInstance().getLoginState());
        assertTrue(opened(refused, LoginActivity.class));
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView message = again.findViewById(R.id.login_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(again.getString(R.string.login_failed), message.getText().toString());
        assertEquals("alice", ((EditText) again.findViewById(R.id.login_user)).getText().toString());
    }

    @Test
    public void editLoginInfoSavesFetchesTheSsoListAndReopensLogin() throws Exception {
        Preferences.putString(ApiClient.KEY_SERVER, "http://old.invalid/");
        EditLoginInfoActivity edit = Robolectric.buildActivity(EditLoginInfoActivity.class).setup().get();
        Button save = edit.findViewById(R.id.login_continue);
        assertEquals("Save", save.getText().toString());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.login_edit_cancel).getVisibility());

        ((EditText) edit.findViewById(R.id.login_server)).setText(stub.url());
        save.performClick();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.login_loading_layout).getVisibility());
        settle(edit::isFinishing);
        Intent next = shadowOf(edit).getNextStartedActivity();
        assertEquals(LoginActivity.ACTION_EDIT_LOGIN_INFO, next.getAction());
        assertEquals(1, ((ArrayList<?>) next.getSerializableExtra(LoginActivity.EXTRA_SSO_LIST)).size());
        assertTrue(next.getBooleanExtra(LoginActivity.EXTRA_HAS_SERVER_CHANGE, false));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals(login.getString(R.string.login_server_changed),
                ((TextView) login.findViewById(R.id.login_message)).getText().toString());
    }

    @Test
    public void editLoginInfoCancelAndManagedSso() throws Exception {
        Preferences.putString(ApiClient.KEY_SERVER, stub.url());
        EditLoginInfoActivity edit = Robolectric.buildActivity(EditLoginInfoActivity.class).setup().get();
        edit.findViewById(R.id.login_continue).performClick();
        edit.findViewById(R.id.login_cancel).performClick();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.login_server_number_fragment).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.login_loading_layout).getVisibility());
        settle(() -> false);
        assertFalse(edit.isFinishing());

        Context context = RuntimeEnvironment.getApplication();
        Bundle managed = new Bundle();
        managed.putBoolean("loginEditable", false);
        managed.putBoolean("ssoEnabled", true);
        shadowOf((UserManager) context.getSystemService(Context.USER_SERVICE))
                .setApplicationRestrictions(context.getPackageName(), managed);
        EditLoginInfoActivity skipped = Robolectric.buildActivity(EditLoginInfoActivity.class).setup().get();
        assertEquals(View.GONE, skipped.findViewById(R.id.login_server_number_fragment).getVisibility());
        settle(skipped::isFinishing);
        assertNotNull(shadowOf(skipped).getNextStartedActivity());
    }
}
