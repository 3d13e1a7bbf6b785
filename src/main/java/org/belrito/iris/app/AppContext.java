package org.belrito.iris.app;

import android.app.Activity;
import android.content.Intent;

import com.belrito.android.xsilibrary.LoginResponse;
import com.belrito.android.xsilibrary.XsiCredentials;

import org.belrito.iris.util.AppUtils;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * The app's session services for the screens: session check, login data and fast login, upgrade check.
 * Login and upgrade checks need the servers of a later issue; until then their streams complete empty.
 */
public class AppContext {

    private final IrisApp app;

    public AppContext(IrisApp app) {
        this.app = app;
    }

    public void startAppService() {
        app.startServices();
    }

    public boolean isSessionValid(Activity activity, Intent intent) {
        return AppUtils.isLoggedIn();
    }

    public Observable<LoginResponse> loadLoginData() {
        return Observable.empty();
    }

    public Observable<Boolean> fastLogin(Activity activity, LoginResponse loginResponse) {
        return Observable.empty();
    }

    public Observable<XsiCredentials> getXsiCredentials() {
        return Observable.empty();
    }

    public Flowable<Boolean> checkForUpgrade(Activity activity) {
        return Flowable.empty();
    }

    public Scheduler getLoginScheduler() {
        return Schedulers.io();
    }

    public Scheduler getCallSettingsScheduler() {
        return Schedulers.io();
    }

    /** Launch intents are routed by the login flow of a later issue. */
    public void handleLaunchIntent(Activity activity, Intent intent) {
    }

    public void handleIntent(Activity activity, Intent intent) {
    }
}
