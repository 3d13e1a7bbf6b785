package org.belrito.iris.session;

import android.app.Activity;
import android.content.Intent;

import com.belrito.android.common.activity.ActivityListener;

import org.belrito.iris.managers.CallManager;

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

    /**
     * Call intents: missed calls open the call history; a voice call with a "callingNumber" places
     * that call. Other actions need nothing here.
     */
    public void processIntent(Intent intent) {
        String number = intent.getStringExtra("callingNumber");
        if ("action_missed_calls".equalsIgnoreCase(intent.getAction()) && activity instanceof ActivityListener) {
            ((ActivityListener) activity).showCallLogTab();
        } else if ("action_voice_call".equalsIgnoreCase(intent.getAction()) && number != null) {
            CallManager.getInstance().callNumber(activity, number, 1);
        }
    }
}
