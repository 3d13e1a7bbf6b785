/*
 * A stateless, lazily created singleton whose one method replaces the current task with the login
 * screen; SignOutManager delegates to it.
 */
package com.belrito.android.common.navigation;

import android.app.Activity;
import android.content.Intent;

import com.belrito.android.common.login.LoginActivity;

/**
 * Leaves the signed-in screens for the login screen.
 */
public class LoginNavigator
{
    private static LoginNavigator instance;

    public static synchronized LoginNavigator getInstance()
    {
        if (instance == null)
        {
            instance = new LoginNavigator();
        }
        return instance;
    }

    /**
     * Opens the login screen as a new task, so back does not return to the signed-in screens,
     * and closes the activity.
     */
    public void launchLogin(Activity activity)
    {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        // finish() ends the calling activity as well. The intent carries no action, so
        // LoginActivity takes its non-edit path.
        activity.finish();
    }
}
