/*
 * Tracks a running flag: start sets it, stop clears it and stops IMHeadService, and
 * onAppBackground starts that service only while the flag is set.
 */
package org.belrito.iris.app;

import android.content.Context;
import android.content.Intent;

import org.belrito.iris.push.IMHeadService;
import org.belrito.iris.util.AppUtils;

/**
 * Starts and stops the app's background services: while they run (from the session check to the sign-out),
 * the chat-head service takes over when the app goes to the background.
 */
public class ServiceController {

    private boolean running;

    /**
     * Only sets the flag; no service starts until the app goes to the background.
     */
    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
        Context context = AppUtils.getAppContext();
        // The stop request is sent even if the service never started.
        context.stopService(new Intent(context, IMHeadService.class));
    }

    /** The app went to the background: the chat heads show incoming messages while the services run. */
    public void onAppBackground() {
        if (running) {
            Context context = AppUtils.getAppContext();
            context.startService(new Intent(context, IMHeadService.class));
        }
    }
}
