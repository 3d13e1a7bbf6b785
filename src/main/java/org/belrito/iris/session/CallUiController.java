package org.belrito.iris.session;

import android.app.Activity;
import android.content.Intent;

/** Ties the call screen to the activity showing it: started and stopped with the activity, fed its call intents. */
public class CallUiController {

    private final Activity activity;
    private boolean started;

    public CallUiController(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    /** The call screen of a later issue is brought back here; nothing to show yet. */
    public void postResume() {
    }

    /** Call intents (missed calls, voice calls) are routed by the calling engine of a later issue. */
    public void processIntent(Intent intent) {
    }

    public void handleIntent(Intent intent) {
        processIntent(intent);
    }
}
