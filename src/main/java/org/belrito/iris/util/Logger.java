package org.belrito.iris.util;

import android.app.Activity;

import com.belrito.android.common.navigation.LoginNavigator;

import org.belrito.iris.activity.HomeScreenActivity;

import java.util.concurrent.atomic.AtomicBoolean;

/** Login flow helpers: the fast login flag and the way to the login and update password screens. */
public class Logger {
    /** Set by the first screen that starts a fast login, so it runs once. */
    public static final AtomicBoolean fastLoginStarted = new AtomicBoolean(false);

    public static void launchLoginScreen(Activity activity) {
        LoginNavigator.getInstance().launchLogin(activity);
    }

    /** The update password screen is shown by the home screen. */
    public static void launchUpdatePassword(Activity activity) {
        if (activity instanceof HomeScreenActivity) {
            ((HomeScreenActivity) activity).showUpdatePasswordFragment();
        }
    }
}
