/*
 * Checks the server configuration for emergency calling and, only from the home screen, asks that
 * activity for the device location, confirming success with a short toast. Any other activity, a
 * null configuration or a disabled flag leads to no action at all.
 */
package com.belrito.android.common.connection;

import android.app.Activity;
import android.widget.Toast;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.AppUtils;

/**
 * Emergency (911) calling checks of the common call layer.
 */
public class Call911Manager
{
    /**
     * Where the server's configuration turns emergency calling on, emergency calls need the device's
     * location: the home screen asks for it, and the user is told once the location is on.
     */
    public static void checkEmergencyCalling(Activity activity)
    {
        ConfigDetailsBean config = AppUtils.getConfigDetails();
        if (config != null && config.isEmergencyCallingEnabled() && activity instanceof HomeScreenActivity)
        {
            ((HomeScreenActivity) activity).requestLocation(success -> {
                // A failed or refused location request is silent here; only success shows the
                // toast.
                if (success)
                {
                    Toast.makeText(activity, R.string.emergency_location_on, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
