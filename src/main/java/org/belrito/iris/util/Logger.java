/*
 * Sends the user to the login screen through the shared LoginNavigator, or asks the home screen to
 * show its update password fragment; both are static calls that keep no state.
 */
package org.belrito.iris.util;

import android.app.Activity;

import com.belrito.android.common.navigation.LoginNavigator;

import org.belrito.iris.activity.HomeScreenActivity;

/** Login flow helpers: the way to the login and update password screens. */
public class Logger {
    public static void launchLoginScreen(Activity activity) {
        LoginNavigator.getInstance().launchLogin(activity);
    }

    /** The update password screen is shown by the home screen. */
    public static void launchUpdatePassword(Activity activity) {
        // Any other activity, and null, fail the instanceof check, so the call then does nothing.
        if (activity instanceof HomeScreenActivity) {
            ((HomeScreenActivity) activity).showUpdatePasswordFragment();
        }
    }
}
