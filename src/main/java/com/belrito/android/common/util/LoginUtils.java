package com.belrito.android.common.util;

import android.app.Activity;
import android.content.Context;

import com.belrito.android.xsilibrary.sso.SsoEntry;

import java.util.ArrayList;

/**
 * Helpers of the login screens: theme and single sign-on (SSO).
 */
public class LoginUtils
{
    public static void applyTheme(Activity activity, int themeResId)
    {
        activity.setTheme(themeResId);
    }

    /**
     * SSO needs the SSO list server, which this app does not configure yet, so SSO is off.
     */
    public static boolean isSsoEnabled()
    {
        return false;
    }

    /**
     * The SSO providers offered by the server; empty while no SSO list server is configured.
     */
    public static ArrayList<SsoEntry> getSsoList(Context context)
    {
        return new ArrayList<>();
    }
}
