/*
 * In onCreate it shows at most one message, checked in a fixed order: the edit-info return first,
 * then login state 6, then sign-out reason 2. An edit-info return therefore hides the other two
 * messages and leaves the sign-out reason untouched. Continue from the form clears the fast-login
 * guard and restarts the task at the home screen. The three constants are the intent contract with
 * EditLoginInfoActivity.
 */
package com.belrito.android.common.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belrito.android.common.f.SignOutManager;
import com.belrito.android.common.resources.R;
import com.belrito.android.logging.AppLogger;
import com.belrito.android.xsilibrary.sso.SsoEntry;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.managers.UserSession;

import java.util.ArrayList;

/**
 * The login screen: the server/number form. Continue opens the home screen with "launch_login", whose
 * fast login checks the entered details with the server. After a failed login, or a sign-out because the
 * account is disabled, it says so. Its edit button opens the editing of the saved login details; reopened
 * from there, it lists the names of the SSO providers that editing fetched.
 */
public class LoginActivity extends AppCompatActivity implements LoginServerNumberFragment.Listener
{
    /**
     * It is matched against the intent action rather than an extra, so a plain launch with no
     * action, as LoginNavigator sends, takes the other branches.
     */
    public static final String ACTION_EDIT_LOGIN_INFO = "com.belrito.android.common.login.LoginActivity.ACTION_EDIT_LOGIN_INFO";
    /**
     * Read back with an unchecked cast to an ArrayList of SsoEntry; a missing extra gives null,
     * which the log counts as 0 and showSsoNames treats as no list.
     */
    public static final String EXTRA_SSO_LIST = "com.belrito.android.common.login.LoginActivity.EXTRA_SSO_LIST";
    public static final String EXTRA_HAS_SERVER_CHANGE = "com.belrito.android.common.login.LoginActivity.EXTRA_HAS_SERVER_CHANGE";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
        TextView message = findViewById(R.id.login_message);
        Intent intent = getIntent();
        if (ACTION_EDIT_LOGIN_INFO.equals(intent.getAction()))
        {
            // Opened by EditLoginInfoActivity after the details were saved.
            @SuppressWarnings("unchecked")
            ArrayList<SsoEntry> ssoList = (ArrayList<SsoEntry>) intent.getSerializableExtra(EXTRA_SSO_LIST);
            AppLogger.debug("LoginActivity", "Edited login info, SSO entries: " + (ssoList != null ? ssoList.size() : 0));
            showSsoNames(ssoList);
            // A missing flag reads as false, so the server-changed text appears only when the
            // sender set it.
            if (intent.getBooleanExtra(EXTRA_HAS_SERVER_CHANGE, false))
            {
                message.setText(R.string.login_server_changed);
                message.setVisibility(View.VISIBLE);
            }
        }
        else if (UserSession.getInstance().getLoginState() == 6)
        {
            message.setText(R.string.login_failed);
            message.setVisibility(View.VISIBLE);
        }
        else if (SignOutManager.getInstance().getSignOutReason() == 2)
        {
            // Said once, after the sign-out that had this reason.
            SignOutManager.getInstance().setSignOutReason(0);
            message.setText(R.string.login_account_disabled);
            message.setVisibility(View.VISIBLE);
        }
        // Starts the editor on top of this screen without finishing it, so back from the editor
        // returns here.
        findViewById(R.id.login_edit_info).setOnClickListener(
                v -> startActivity(new Intent(this, EditLoginInfoActivity.class)));
    }

    /** Lists the SSO providers' names under the form, one a line; none leaves the list hidden. */
    private void showSsoNames(ArrayList<SsoEntry> ssoList)
    {
        if (ssoList == null || ssoList.isEmpty())
        {
            return;
        }
        // The names are copied out first so that TextUtils.join can put one on each line; entries
        // named A and B give the text A, a newline, then B.
        ArrayList<String> names = new ArrayList<>();
        for (SsoEntry entry : ssoList)
        {
            names.add(entry.getName());
        }
        TextView list = findViewById(R.id.login_sso_list);
        list.setText(TextUtils.join("\n", names));
        list.setVisibility(View.VISIBLE);
    }

    @Override
    public void onContinue(boolean hasServerChange)
    {
        // A new login: the home screen may run one fast login again.
        UserSession.fastLoginStarted.set(false);
        Intent intent = new Intent(this, HomeScreenActivity.class);
        intent.putExtra("launch_login", true);
        // NEW_TASK with CLEAR_TASK drops this screen and everything under it from the task, so
        // back from the home screen cannot return to the form.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
