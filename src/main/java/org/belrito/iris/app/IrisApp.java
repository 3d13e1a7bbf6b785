/*
 * Creates the app-wide objects once per process: DataManager, ServiceController and
 * ContactDatabase when the application object is constructed, and AppContext in onCreate. AppUtils
 * is given the application context before anything else runs, because later code reaches the
 * context through it. Screens get these objects through the getters. Sign-in state itself lives in
 * AppUtils, and setLoggedIn only forwards to it.
 */
package org.belrito.iris.app;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.belrito.android.logging.AppLogger;

import org.belrito.iris.datamodel.db.ContactDatabase;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Preferences;

import io.reactivex.plugins.RxJavaPlugins;

/** The application: app-wide session state, stores and services. */
public class IrisApp extends Application {

    private AppContext appContext;
    private final DataManager dataManager = new DataManager();
    private final ServiceController serviceController = new ServiceController();
    private final ContactDatabase contactDatabase = new ContactDatabase();
    private boolean sessionActive;
    private int badgeCount;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so anything that calls AppUtils.getAppContext during startup finds it.
        AppUtils.setAppContext(this);
        appContext = new AppContext(this);
        // An error a disposed job can no longer deliver (a cancelled fetch) is logged, not thrown.
        RxJavaPlugins.setErrorHandler(error -> AppLogger.error("IrisApp", "Undelivered error", error));
    }

    public AppContext getAppContext() {
        return appContext;
    }

    public void setSessionActive(boolean sessionActive) {
        this.sessionActive = sessionActive;
    }

    public void setLoggedIn(boolean loggedIn) {
        AppUtils.setLoggedIn(loggedIn);
    }

    public void startServices() {
        serviceController.start();
    }

    public ServiceController getServiceController() {
        return serviceController;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public ContactDatabase getContactDatabase() {
        return contactDatabase;
    }

    public Preferences getSecurePreferences() {
        return Preferences.getInstance();
    }

    public NotificationManager getNotificationManager() {
        // Fetched from the system on each call, not cached.
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void clearLocalNotifications() {
        // Removes every notification this app has shown.
        getNotificationManager().cancelAll();
    }

    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }
}
