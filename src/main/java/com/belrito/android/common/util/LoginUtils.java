/*
 * Static helpers with no shared state: one sets an activity theme, one reads a
 * managed-configuration flag and one fetches the SSO list from the server.
 */
package com.belrito.android.common.util;

import android.app.Activity;
import android.content.Context;
import android.os.UserManager;

import com.belrito.android.logging.AppLogger;
import com.belrito.android.xsilibrary.sso.SsoEntry;
import com.google.gson.Gson;

import org.belrito.iris.http.ApiClient;
import org.belrito.iris.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Helpers of the login screens: theme and single sign-on (SSO).
 */
public class LoginUtils
{
    public static void applyTheme(Activity activity, int themeResId)
    {
        // As with any Activity.setTheme call, this must run before setContentView to affect the
        // inflated views.
        activity.setTheme(themeResId);
    }

    /**
     * SSO is on when the device management's app restrictions ask for it ("ssoEnabled").
     */
    public static boolean isSsoEnabled()
    {
        Context context = AppUtils.getAppContext();
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        // Reads the restrictions bundle on every call; a missing key gives false, so SSO stays off
        // on devices without that restriction.
        return userManager.getApplicationRestrictions(context.getPackageName()).getBoolean("ssoEnabled", false);
    }

    /**
     * The SSO providers offered by the server the user entered; empty when it cannot be reached. Blocks.
     */
    public static ArrayList<SsoEntry> getSsoList(Context context)
    {
        try
        {
            // Any exception, from the call or from parsing, is logged and gives an empty mutable
            // list, so callers always get a list and never null.
            SsoEntry[] entries = new Gson().fromJson(ApiClient.getInstance().call("sso", null), SsoEntry[].class);
            return new ArrayList<>(Arrays.asList(entries));
        }
        catch (Exception e)
        {
            AppLogger.error("LoginUtils", "SSO list not fetched", e);
            return new ArrayList<>();
        }
    }
}
