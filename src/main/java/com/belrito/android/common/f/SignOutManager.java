/*
 * Keeps one shared sign-out reason in a lazily created singleton and hands the move to the login
 * screen to LoginNavigator. Set the reason before calling launchLogin, because LoginActivity reads
 * it in onCreate, shows the account-disabled text for 2 and then resets it to 0.
 */
package com.belrito.android.common.f;

import android.app.Activity;

import com.belrito.android.common.navigation.LoginNavigator;

/**
 * Signs the user out to the login screen, remembering why (1 = by the user or a broadcast,
 * 2 = account disabled).
 */
public class SignOutManager
{
    private static SignOutManager instance;

    private int signOutReason;

    public static synchronized SignOutManager getInstance()
    {
        if (instance == null)
        {
            instance = new SignOutManager();
        }
        return instance;
    }

    public void setSignOutReason(int signOutReason)
    {
        this.signOutReason = signOutReason;
    }

    public int getSignOutReason()
    {
        return signOutReason;
    }

    public void launchLogin(Activity activity)
    {
        LoginNavigator.getInstance().launchLogin(activity);
    }
}
