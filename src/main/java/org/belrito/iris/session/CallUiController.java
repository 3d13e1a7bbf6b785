package org.belrito.iris.session;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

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

    /** The screen is back: while it shows, the current call is checked at the XSI server. */
    public void postResume() {
        AppSession.getInstance().watchCall(true);
    }

    /**
     * Call intents: missed calls open the call history; a voice call with a non-empty "callingNumber"
     * places that call. Other actions need nothing here.
     */
    public void processIntent(Intent intent) {
        String number = intent.getStringExtra("callingNumber");
        if ("action_missed_calls".equalsIgnoreCase(intent.getAction()) && activity instanceof ActivityListener) {
            ((ActivityListener) activity).showCallLogTab();
        } else if ("action_voice_call".equalsIgnoreCase(intent.getAction()) && !TextUtils.isEmpty(number)) {
            CallManager.getInstance().callNumber(activity, number, 1);
        }
    }
}
