package org.belrito.iris.managers;

import com.belrito.android.logging.AppLogger;

import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Preferences;

import io.reactivex.schedulers.Schedulers;

/** The user's call services (call settings) on the server. */
public class ServiceManager {

    private static ServiceManager instance;

    public static synchronized ServiceManager getInstance() {
        if (instance == null) {
            instance = new ServiceManager();
        }
        return instance;
    }

    /**
     * The session's call settings follow the stored outgoing call option (the configuration's default
     * until the user chooses one); VoIP registers as the option says.
     */
    public void refreshCallSettings() {
        ConnectionStateMonitor monitor = ConnectionStateMonitor.getInstance();
        AppUtils.setOutgoingCallOption(Preferences.getInt(AppUtils.KEY_OUTGOING_CALL_OPTION, monitor.getDefaultOutgoingCallOption()));
        monitor.submit(monitor.createTask(207));
    }

    /** Starts the user's call services: their details (call pull number, voicemail box) come from the XSI server. */
    public void initialize() {
        XsiProfileManager.getInstance().fetchXsiProfile().subscribeOn(Schedulers.io())
                .subscribe(profile -> { }, e -> AppLogger.error("ServiceManager", "XSI profile not fetched", e));
    }
}
