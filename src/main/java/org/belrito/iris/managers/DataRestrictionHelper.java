/*
 * Reads this app's Data Saver status from ConnectivityManager, and either shows a long toast about
 * it or decides whether a given task runs. Both public methods query the status afresh on each
 * call.
 */
package org.belrito.iris.managers;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.belrito.android.logging.AppLogger;
import com.redcentric.connect_mobile.R;

/** Checks the system's background-data restriction (Data Saver) for this app and tells the user of it. */
public class DataRestrictionHelper {

    private static boolean isRestricted(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only RESTRICT_BACKGROUND_STATUS_ENABLED counts; the whitelisted and disabled statuses,
        // and a missing service, all count as not restricted.
        return cm != null && cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    public static void checkBackgroundRestriction(Activity activity) {
        if (isRestricted(activity)) {
            AppLogger.info("DataRestrictionHelper", "Background data is restricted for this app");
            Toast.makeText(activity, R.string.background_data_restricted, Toast.LENGTH_LONG).show();
        }
    }

    /** Runs the task unless background data is restricted. */
    public static void runIfAllowed(Activity activity, Runnable task) {
        if (!isRestricted(activity)) {
            // Runs on the calling thread; when background data is restricted the task is dropped,
            // not queued.
            task.run();
        } else {
            AppLogger.info("DataRestrictionHelper", "Skipped: background data is restricted");
        }
    }
}
