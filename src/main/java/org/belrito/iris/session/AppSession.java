package org.belrito.iris.session;

import android.app.Activity;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.EndCallListener;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.XsiProfileResponse;

import org.belrito.iris.managers.CallManager;
import org.belrito.iris.managers.XsiProfileManager;
import org.belrito.iris.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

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

    public Call getCurrentCall() {
        return currentCall;
    }

    /** The call the XSI server placed becomes the current call. */
    public void startCall(Call call) {
        currentCall = call;
    }

    /** The current call has ended: it is cleared and the end-of-call listeners are told. */
    public void endCall() {
        currentCall = null;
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

    public void minimizeCallScreen() {
        callScreenVisible = false;
    }

    /** The XSI call screen comes with the calling engine of a later issue. */
    public void showXsiCall() {
    }

    /** Returns to the call screen of a later issue. */
    public void returnToCall() {
    }

    /** Leaves the call screen of a later issue for the home screen. */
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

    /** The group chat of a call is known to the calling engine of a later issue. */
    public String getGroupChatId(Call call) {
        return null;
    }

    /** A link's launch action without a launch type: "call" calls the first recipient from the attached screen. */
    public void handleLaunchAction(String action, List<String> recipients) {
        Activity screen = activity.get();
        if ("call".equalsIgnoreCase(action) && screen != null && recipients != null && !recipients.isEmpty()) {
            CallManager.getInstance().callNumber(screen, recipients.get(0), 1);
        }
    }

    /** Call state comes from the calling engine of a later issue: nothing to refresh yet. */
    public void refreshState() {
    }

    public void refreshCallSettings() {
    }

    public void prepareConferenceParticipants() {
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
