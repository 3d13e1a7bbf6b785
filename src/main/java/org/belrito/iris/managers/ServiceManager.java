package org.belrito.iris.managers;

import com.belrito.android.logging.AppLogger;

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

    /** Call settings come from the XSI server of a later issue: nothing to refresh yet. */
    public void refreshCallSettings() {
    }

    /** Starts the user's call services: their details (call pull number, voicemail box) come from the XSI server. */
    public void initialize() {
        XsiProfileManager.getInstance().fetchXsiProfile().subscribeOn(Schedulers.io())
                .subscribe(profile -> { }, e -> AppLogger.error("ServiceManager", "XSI profile not fetched", e));
    }
}
