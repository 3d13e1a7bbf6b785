package org.belrito.iris.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.belrito.android.common.calls.Call;
import com.belrito.android.logging.AppLogger;
import com.belrito.android.xsilibrary.model.XsiContact;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.session.AppSession;
import org.belrito.iris.util.AppUtils;
import org.json.JSONObject;

import io.reactivex.schedulers.Schedulers;

/** Places calls to numbers and contacts (1 = voice, 2 = video) and keeps the number of a call pull. */
public class CallManager {

    private static CallManager instance;

    private String pullNumber;

    public static synchronized CallManager getInstance() {
        if (instance == null) {
            instance = new CallManager();
        }
        return instance;
    }

    /**
     * Asks the XSI server to place the call; the placed call becomes the session's current call. A
     * failure is shown as "unable to process".
     */
    public void callNumber(Context context, String number, int callType) {
        Context appContext = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        Schedulers.io().scheduleDirect(() -> {
            try {
                JSONObject placed = ApiClient.getInstance().xsi("POST", "xsi/calls",
                        "number", number, "type", String.valueOf(callType));
                if (placed == null) {
                    throw new java.io.IOException("No call placed");
                }
                Call call = new Call(placed.getString("id"), number, placed.optBoolean("canAddParticipants"));
                main.post(() -> AppSession.getInstance().startCall(call));
            } catch (Exception e) {
                AppLogger.error("CallManager", "Call to " + number + " failed", e);
                main.post(() -> Toast.makeText(appContext, R.string.unable_to_process, Toast.LENGTH_SHORT).show());
            }
        });
    }

    public void callContact(Activity activity, XsiContact contact, int callType) {
        callNumber(activity, contact.getPhoneNumber(), callType);
    }

    public void callContact(Activity activity, Contact contact, int callType) {
        callNumber(activity, AppUtils.getCallNumber(contact), callType);
    }

    public boolean hasActiveCall() {
        return AppSession.getInstance().isCallInProgress();
    }

    public boolean isCallEnabled() {
        return AppSession.isCallingEnabled();
    }

    /** Video calls need the calling engine of a later issue. */
    public boolean isVideoCallAvailable() {
        return false;
    }

    public void setPullNumber(String pullNumber) {
        this.pullNumber = pullNumber;
    }

    public void onActivityPaused() {
    }

    public void reset() {
        pullNumber = null;
    }
}
