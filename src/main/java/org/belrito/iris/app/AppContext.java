/*
 * Wraps the session steps as RxJava sources that do nothing until subscribed. Stored credentials
 * come from Preferences. fastLogin signs in through ApiClient and saves the token, then loads the
 * profile, the config and the own room in that order. It then marks the user logged in, signals
 * waiting observers and seeds lastUpgradeCheckTime, the value checkForUpgrade uses to space out
 * its server checks. Both schedulers handed out are the io pool.
 */
package org.belrito.iris.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.belrito.android.common.navigation.LoginNavigator;
import com.belrito.android.utils.AppInfo;
import com.belrito.android.xsilibrary.LoginResponse;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.gson.Gson;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.http.ConfigService;
import org.belrito.iris.managers.ConfigManager;
import org.belrito.iris.managers.ConnectionStateMonitor;
import org.belrito.iris.managers.RoomManager;
import org.belrito.iris.managers.UserSession;
import org.belrito.iris.session.AppSession;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Preferences;
import org.json.JSONObject;

import java.net.URLEncoder;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * The app's session services for the screens: session check, login data and fast login, upgrade check.
 * The session lives in the preferences named in ApiClient (KEY_SERVER, KEY_USER, KEY_PASSWORD, KEY_TOKEN,
 * KEY_LOGGED_IN); fast login and the upgrade check ask the server at KEY_SERVER.
 */
public class AppContext {

    private final IrisApp app;

    public AppContext(IrisApp app) {
        this.app = app;
    }

    public void startAppService() {
        app.startServices();
    }

    /** A stored session is valid; without one, the session data is cleared and the login screen opens. */
    public boolean isSessionValid(Activity activity, Intent intent) {
        // Returns at once when logged in. Otherwise the login screen is posted to the UI thread,
        // so this can be called from a background thread too.
        if (AppUtils.isLoggedIn()) {
            return true;
        }
        AppUtils.clearSessionData();
        activity.runOnUiThread(() -> LoginNavigator.getInstance().launchLogin(activity));
        return false;
    }

    /** The stored login data; fails when the server, user or password is missing. */
    public Observable<LoginResponse> loadLoginData() {
        // Emits the stored credentials through Observable.cast; missing values fail the stream
        // exactly as getXsiCredentials does.
        return getXsiCredentials().cast(LoginResponse.class);
    }

    /**
     * Signs in with the login data: the server checks user and password and hands out a token, then the
     * profile, the configuration and the user's own room are fetched. Fails with ApiClient.HttpError when
     * the server refuses.
     */
    public Observable<Boolean> fastLogin(Activity activity, LoginResponse loginResponse) {
        // Every step below blocks on network or storage, so subscribe on getLoginScheduler rather
        // than the main thread.
        return Observable.fromCallable(() -> {
            JSONObject login = new JSONObject().put("user", loginResponse.getUser())
                    .put("password", loginResponse.getPassword());
            JSONObject answer = new JSONObject(ApiClient.getInstance().call("login", login.toString()));
            // A missing "token" field throws JSONException and fails the stream before anything
            // else is stored.
            Preferences.putString(ApiClient.KEY_TOKEN, answer.getString("token"));
            // -1 marks an expiry the server did not send.
            Preferences.putLong(ApiClient.KEY_TOKEN_EXPIRY, answer.optLong("tokenExpiry", -1L));
            UserSession.getInstance().setUserProfile(new Gson().fromJson(
                    ApiClient.getInstance().call("profile", null), UserProfileData.class));
            // blockingFirst waits for the config inside this callable; an empty config stream
            // throws NoSuchElementException and fails the sign-in.
            ConfigManager.applyConfig(ConfigService.getInstance().fetchConfigDetails().blockingFirst());
            RoomManager.getInstance().fetchOwnRoom(UserSession.getInstance().getUserId());
            // Set only after the profile, config and room steps succeed, so a failure midway
            // leaves the user logged out even though the token is already stored.
            AppUtils.setLoggedIn(true);
            // The user and the settings are in: whoever waits for them (the home screen's pending deep link) goes on.
            ConnectionStateMonitor.getInstance().notifyChange(Uri.parse("observer:callsettingsCompleted"));
            // The first sign-in counts as the first upgrade check; later checks follow from it.
            if (Preferences.getLastUpgradeCheckTime() == 0) {
                Preferences.putLong("lastUpgradeCheckTime", System.currentTimeMillis());
            }
            return true;
        });
    }

    public Observable<XsiCredentials> getXsiCredentials() {
        return Observable.fromCallable(() -> {
            // Missing keys read as null, and TextUtils.isEmpty treats null and "" alike.
            String server = Preferences.getString(ApiClient.KEY_SERVER, null);
            String user = Preferences.getString(ApiClient.KEY_USER, null);
            String password = Preferences.getString(ApiClient.KEY_PASSWORD, null);
            if (TextUtils.isEmpty(server) || TextUtils.isEmpty(user) || TextUtils.isEmpty(password)) {
                throw new IllegalStateException("No stored credentials");
            }
            return new XsiCredentials(server, user, password);
        });
    }

    /**
     * Asks the server whether a newer version exists, and tells the user when one does. Within the
     * session's update check interval (as it stands at the call) of the last check, the server is
     * not asked again.
     */
    public Flowable<Boolean> checkForUpgrade(Activity activity) {
        long interval = AppSession.getInstance().getUpdateCheckInterval();
        return Flowable.fromCallable(() -> {
            // With an interval of 86400000 ms and a last check 3600000 ms ago, 3600000 < 86400000,
            // so this returns false without a request.
            if (System.currentTimeMillis() - Preferences.getLastUpgradeCheckTime() < interval) {
                return false;
            }
            // Noted before asking, so a second check of the same start finds this one.
            Preferences.putLong("lastUpgradeCheckTime", System.currentTimeMillis());
            String version = AppInfo.getVersionName(activity);
            JSONObject answer = new JSONObject(ApiClient.getInstance()
                    .call("update?version=" + URLEncoder.encode(version, "UTF-8"), null));
            boolean available = answer.optBoolean("updateAvailable");
            if (available) {
                // The message is built on the worker thread; only the dialog goes to the UI
                // thread.
                String message = activity.getString(R.string.update_available, answer.optString("latestVersion"));
                activity.runOnUiThread(() -> AppUtils.showAlertDialog(activity, activity.getString(R.string.update_title),
                        message, activity.getString(R.string.ok), null, null));
            }
            return available;
        });
    }

    /**
     * Both schedulers are the shared io pool, which suits the blocking calls in fastLogin and
     * checkForUpgrade.
     */
    public Scheduler getLoginScheduler() {
        return Schedulers.io();
    }

    public Scheduler getCallSettingsScheduler() {
        return Schedulers.io();
    }

    /** A new intent reaching the running home screen: its link or deep link is routed there. */
    public void handleIntent(Activity activity, Intent intent) {
        // Intents that reach any other activity are ignored.
        if (activity instanceof HomeScreenActivity) {
            ((HomeScreenActivity) activity).handleIncomingIntent(intent);
        }
    }
}
