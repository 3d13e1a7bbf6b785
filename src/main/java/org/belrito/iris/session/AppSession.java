package org.belrito.iris.session;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belrito.android.common.activity.ActivityListener;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.EndCallListener;
import com.belrito.android.logging.AppLogger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.XsiProfileResponse;
import com.belrito.android.xsilibrary.model.XsiContact;

import org.belrito.iris.calls.ui.CallDialogFragment;
import org.belrito.iris.managers.CallManager;
import org.belrito.iris.managers.CallSessionProvider;
import org.belrito.iris.managers.ServiceManager;
import org.belrito.iris.managers.XsiProfileManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Preferences;
import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.schedulers.Schedulers;

/** The calling session: the current call, the call screen, voicemail and VoIP state, and end-of-call listeners. */
public class AppSession {

    private static AppSession instance;

    private WeakReference<Activity> activity = new WeakReference<>(null);
    private CallUiController callUiController;
    private final List<EndCallListener> endCallListeners = new ArrayList<>();
    private Call currentCall;
    private boolean callScreenVisible;
    private boolean progressVisible;
    private boolean voipRegistered;
    private boolean contactsLoaded;
    private int missedCallCount;
    /** One hour from the start, so two checks of one start do not both ask the server. */
    private long updateCheckInterval = TimeUnit.HOURS.toMillis(1);
    private long refreshInterval;
    private long sessionTimeout;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable callCheck = this::checkCall;

    public static synchronized AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession();
        }
        return instance;
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    public static boolean isCallingEnabled() {
        return AppUtils.isVoiceEnabled();
    }

    public void attach(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public void onActivityDestroyed(boolean paused) {
        activity.clear();
        callUiController = null;
    }

    public CallUiController getCallUiController(Activity activity) {
        if (callUiController == null || callUiController.getActivity() != activity) {
            callUiController = new CallUiController(activity);
        }
        return callUiController;
    }

    public long getUpdateCheckInterval() {
        return updateCheckInterval;
    }

    public void setUpdateCheckInterval(long updateCheckInterval) {
        this.updateCheckInterval = updateCheckInterval;
    }

    public void setRefreshInterval(long refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public void setSessionTimeout(long sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public boolean isVoicemailEnabled() {
        return AppUtils.isVoicemailEnabled();
    }

    /** The voicemail box of the user's XSI profile is a visual one. */
    public boolean isVisualVoicemailEnabled() {
        XsiProfileResponse profile = XsiProfileManager.getInstance().getProfile();
        return profile != null && profile.isVisualVoicemail();
    }

    public String getVoicemailNumber() {
        XsiProfileResponse profile = XsiProfileManager.getInstance().getProfile();
        return profile != null ? profile.getVoicemailNumber() : null;
    }

    /** The new messages in the voicemail box, as the user's XSI profile last reported them. */
    public int getVoicemailCount() {
        XsiProfileResponse profile = XsiProfileManager.getInstance().getProfile();
        return profile != null ? profile.getVoicemailCount() : 0;
    }

    public int getMissedCallCount() {
        return missedCallCount;
    }

    /**
     * Counts the missed calls of the call history fetched from the XSI server, less those the history showed
     * when the user last opened it; listed: the history shows these calls now.
     */
    public void countMissedCalls(JSONArray calls, boolean listed) {
        int missed = 0;
        for (int i = 0; i < calls.length(); i++) {
            missed += calls.optJSONObject(i).optBoolean("missed") ? 1 : 0;
        }
        if (listed) {
            Preferences.putInt("missed_calls_seen", missed);
        }
        missedCallCount = Math.max(0, missed - Preferences.getInt("missed_calls_seen", 0));
    }

    public Call getCurrentCall() {
        return currentCall;
    }

    /** The call the XSI server placed becomes the current call. */
    public void startCall(Call call) {
        currentCall = call;
    }

    /** The current call has ended: it is cleared, the attached screen and the end-of-call listeners are told. */
    public void endCall() {
        Call call = currentCall;
        currentCall = null;
        if (activity.get() instanceof ActivityListener) {
            ((ActivityListener) activity.get()).onCallDisconnected(call, false);
        }
        List<EndCallListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(endCallListeners);
        }
        for (EndCallListener listener : listeners) {
            listener.onCallEnded();
        }
    }

    public boolean isCallInProgress() {
        return currentCall != null;
    }

    public boolean isCallScreenVisible() {
        return callScreenVisible;
    }

    /** Closes the call screen; the call goes on. */
    public void minimizeCallScreen() {
        callScreenVisible = false;
        Activity screen = activity.get();
        if (screen instanceof FragmentActivity) {
            Fragment callScreen = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag(CallDialogFragment.TAG);
            if (callScreen instanceof CallDialogFragment) {
                ((CallDialogFragment) callScreen).dismissAllowingStateLoss();
            }
        }
    }

    /** Shows the call screen of the current XSI call on the attached screen, unless it shows already. */
    public void showXsiCall() {
        Activity screen = activity.get();
        if (currentCall != null && !callScreenVisible && screen instanceof FragmentActivity && !screen.isFinishing()) {
            callScreenVisible = true;
            new CallDialogFragment().show(((FragmentActivity) screen).getSupportFragmentManager(), CallDialogFragment.TAG);
        }
    }

    /** Back from another screen to the call screen. */
    public void returnToCall() {
        showXsiCall();
    }

    /** Leaves the call screen for the home screen. */
    public void returnToHome() {
        callScreenVisible = false;
    }

    public boolean isProgressVisible() {
        return progressVisible;
    }

    public void cancelProgress() {
        progressVisible = false;
    }

    public void resetCallStatus() {
        currentCall = null;
        callScreenVisible = false;
        progressVisible = false;
    }

    public boolean isVoipEnabled() {
        return AppUtils.isVoipEnabled();
    }

    public boolean isVoipRegistered() {
        return voipRegistered;
    }

    public boolean isDialpadDisabled() {
        ConfigDetailsBean config = AppUtils.getConfigDetails();
        return config != null && !config.isDialpadDisplayEnabled();
    }

    public boolean isContactsLoaded() {
        return contactsLoaded;
    }

    /** Whether the contacts of the open new-call, transfer or conference picker are listed. */
    public void setContactsLoaded(boolean contactsLoaded) {
        this.contactsLoaded = contactsLoaded;
    }

    /** A call to the user's room belongs to the room's group chat, named by the room's id; other calls to none. */
    public String getGroupChatId(Call call) {
        XsiContact room = CallSessionProvider.getInstance().getMyRoomContact();
        return room != null && PhoneNumberUtils.compare(room.getPhoneNumber(), call.getNumber()) ? room.getUserId() : null;
    }

    /** A link's launch action without a launch type: "call" calls the first recipient from the attached screen. */
    public void handleLaunchAction(String action, List<String> recipients) {
        Activity screen = activity.get();
        if ("call".equalsIgnoreCase(action) && screen != null && recipients != null && !recipients.isEmpty()) {
            CallManager.getInstance().callNumber(screen, recipients.get(0), 1);
        }
    }

    /** Asks the XSI server for the user's calls: the current call ends here when the server has it no longer on. */
    public void refreshState() {
        Call call = currentCall;
        if (call == null) {
            return;
        }
        Schedulers.io().scheduleDirect(() -> {
            try {
                JSONArray calls = CallManager.getInstance().getCalls();
                for (int i = 0; i < calls.length(); i++) {
                    if (call.getCallId().equals(calls.getJSONObject(i).optString("id")) && calls.getJSONObject(i).optBoolean("active")) {
                        return;
                    }
                }
                main.post(() -> {
                    if (currentCall == call) {
                        endCall();
                    }
                });
            } catch (IOException | JSONException e) {
                AppLogger.error("AppSession", "Calls not fetched", e);
            }
        });
    }

    /** While on, the current call is checked at the XSI server every 2 s (the app shows); off stops the checks. */
    public void watchCall(boolean on) {
        main.removeCallbacks(callCheck);
        if (on) {
            main.postDelayed(callCheck, 2000);
        }
    }

    private void checkCall() {
        refreshState();
        watchCall(true);
    }

    /** The stored outgoing call option applies to the session (the service manager's call settings). */
    public void refreshCallSettings() {
        ServiceManager.getInstance().refreshCallSettings();
    }

    public void setVoipRegistered(boolean voipRegistered) {
        this.voipRegistered = voipRegistered;
    }

    /** The participants screen takes the call screen's place. */
    public void prepareConferenceParticipants() {
        minimizeCallScreen();
    }

    public synchronized void addEndCallListener(EndCallListener listener) {
        if (!endCallListeners.contains(listener)) {
            endCallListeners.add(listener);
        }
    }

    public synchronized void removeEndCallListener(EndCallListener listener) {
        endCallListeners.remove(listener);
    }
}
