/*
 * Sends every server action through askServer: the XSI request runs on an io thread and returns a
 * Runnable, which is then posted to the main thread to update the session and the screen.
 * callNumber places a call, and changeCall applies a transfer or an add to the session's current
 * call. Any exception leaves the session unchanged and shows a short toast instead. The other
 * methods read the call state from AppSession or keep the pull number.
 */
package org.belrito.iris.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.belrito.android.common.activity.ActivityListener;
import com.belrito.android.common.calls.Call;
import com.belrito.android.logging.AppLogger;
import com.belrito.android.xsilibrary.model.XsiContact;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.session.AppSession;
import org.belrito.iris.util.AppUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.Callable;

import io.reactivex.schedulers.Schedulers;

/**
 * Places calls to numbers and contacts (1 = voice, 2 = video), transfers and conferences the current call at the
 * XSI server, and keeps the number of a call pull.
 */
public class CallManager {

    private static CallManager instance;

    /**
     * Set by setPullNumber and cleared by reset.
     */
    private String pullNumber;

    public static synchronized CallManager getInstance() {
        if (instance == null) {
            instance = new CallManager();
        }
        return instance;
    }

    /**
     * Asks the XSI server to place the call; the placed call, with the number as its first participant,
     * becomes the session's current call and a calling screen is told to show it. A failure (also an
     * empty number) is shown as "unable to process".
     */
    public void callNumber(Context context, String number, int callType) {
        // The number and the call type go as query parameters, the type as text: video is "2".
        askServer(context, "Call to " + number, () -> {
            JSONObject placed = ApiClient.getInstance().xsi("POST", "xsi/calls",
                    "number", number, "type", String.valueOf(callType));
            // A 404 (null) becomes an exception here, so askServer shows the failure toast.
            if (placed == null) {
                throw new IOException("No call placed");
            }
            // getString throws when the answer has no id, which also ends in the toast; a missing
            // canAddParticipants counts as false.
            Call call = new Call(placed.getString("id"), number, placed.optBoolean("canAddParticipants"));
            call.getRemoteContactInfosList().add(participant(number));
            // The session changes only on the main thread, and only after the request has
            // succeeded.
            return () -> {
                AppSession.getInstance().startCall(call);
                // Only a context that implements ActivityListener is told; with any other context
                // the call still starts, but showXsiCall is not called.
                if (context instanceof ActivityListener) {
                    ((ActivityListener) context).showXsiCall();
                }
            };
        });
    }

    /** Transfers the current call to the number at the XSI server; the call then ends here. */
    public void transferCall(Context context, String number) {
        changeCall(context, "transfer", participant(number));
    }

    /**
     * Adds the contact to the current call (a conference) at the XSI server, and to the call's participants; the
     * calling screen is told the call changed.
     */
    public void addParticipant(Context context, XsiContact contact) {
        changeCall(context, "add", contact);
    }

    private void changeCall(Context context, String action, XsiContact contact) {
        // The call is read when the action is asked for, so the answer is applied to this call
        // even if the session's current call changes while the request runs.
        Call call = AppSession.getInstance().getCurrentCall();
        askServer(context, action + " " + contact.getPhoneNumber(), () -> {
            // The request names the call id, the action and the number; null (a 404) means the
            // server knows no such call.
            if (ApiClient.getInstance().xsi("POST", "xsi/calls", "id", call.getCallId(), "action", action,
                    "number", contact.getPhoneNumber()) == null) {
                throw new IOException("No call " + call.getCallId());
            }
            // For "add" the contact joins the participant list and the screen is told; any other
            // action ends the call in the session.
            return "add".equals(action) ? () -> {
                call.getRemoteContactInfosList().add(contact);
                if (context instanceof ActivityListener) {
                    ((ActivityListener) context).onCallUpdated(call);
                }
            } : AppSession.getInstance()::endCall;
        });
    }

    /** The user's calls at the XSI server, newest first; blocks. */
    public JSONArray getCalls() throws IOException {
        // No answer (a 404 or no server address) gives an empty array; an answer without a "calls"
        // array gives null.
        JSONObject answer = ApiClient.getInstance().xsi("GET", "xsi/calls");
        return answer != null ? answer.optJSONArray("calls") : new JSONArray();
    }

    /**
     * A contact with only the number set, used as a call's remote participant or as the target of
     * a transfer.
     */
    private static XsiContact participant(String number) {
        XsiContact contact = new XsiContact();
        contact.setPhoneNumber(number);
        return contact;
    }

    /** Runs the request in the background and its result on the main thread; a failure shows "unable to process". */
    private void askServer(Context context, String what, Callable<Runnable> request) {
        // Taken on the caller's thread; the failure toast uses it rather than the context that was
        // passed in.
        Context appContext = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        // scheduleDirect runs the task once on an io thread; its Disposable is not kept, so the
        // task cannot be cancelled from here.
        Schedulers.io().scheduleDirect(() -> {
            try {
                // request.call() runs here on the io thread; only the Runnable it returns runs
                // later on the main thread.
                main.post(request.call());
            } catch (Exception e) {
                AppLogger.error("CallManager", what + " failed", e);
                main.post(() -> Toast.makeText(appContext, R.string.unable_to_process, Toast.LENGTH_SHORT).show());
            }
        });
    }

    public void callContact(Activity activity, XsiContact contact, int callType) {
        callNumber(activity, contact.getPhoneNumber(), callType);
    }

    public void callContact(Activity activity, Contact contact, int callType) {
        // AppUtils.getCallNumber chooses which of the local contact's numbers is dialled.
        callNumber(activity, AppUtils.getCallNumber(contact), callType);
    }

    public boolean hasActiveCall() {
        return AppSession.getInstance().isCallInProgress();
    }

    public boolean isCallEnabled() {
        return AppSession.isCallingEnabled();
    }

    /** Video calls go over VoIP: available while VoIP is registered. */
    public boolean isVideoCallAvailable() {
        return AppSession.getInstance().isVoipRegistered();
    }

    public void setPullNumber(String pullNumber) {
        this.pullNumber = pullNumber;
    }

    /** The app leaves the foreground: the current call is no longer checked at the server until it is back. */
    public void onActivityPaused() {
        AppSession.getInstance().watchCall(false);
    }

    public void reset() {
        pullNumber = null;
    }
}
