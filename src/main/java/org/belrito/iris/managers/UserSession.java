package org.belrito.iris.managers;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.logging.AppLogger;
import com.belrito.android.xsilibrary.LoginResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.model.XsiContact;
import com.google.gson.Gson;

import org.belrito.iris.http.ApiClient;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Preferences;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/** The signed-in user's session: login response and state, profile and login details. */
public class UserSession {

    private static UserSession instance;

    /** Set by the first screen that starts a fast login, so it runs once. */
    public static final AtomicBoolean fastLoginStarted = new AtomicBoolean(false);

    private LoginResponse loginResponse;
    private int loginState;
    private boolean loggingOut;
    private UserProfileData userProfile;
    private LoginDetails loginDetails;

    public static synchronized UserSession getInstance() {
        if (instance == null) {
            instance = new UserSession();
        }
        return instance;
    }

    public void setLoginResponse(LoginResponse loginResponse) {
        this.loginResponse = loginResponse;
    }

    public void setLoginState(int loginState) {
        this.loginState = loginState;
    }

    /** 1 signed out, 5 fast login done, 6 fast login failed. */
    public int getLoginState() {
        return loginState;
    }

    public void setLoggingOut(boolean loggingOut) {
        this.loggingOut = loggingOut;
    }

    public boolean isLoggedOut() {
        return loggingOut;
    }

    public UserProfileData getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfileData userProfile) {
        this.userProfile = userProfile;
    }

    public String getUserId() {
        return userProfile != null ? userProfile.getUserId() : null;
    }

    public String getToken() {
        return Preferences.getString(ApiClient.KEY_TOKEN, null);
    }

    /** The login details of the stored session, loaded on first use. */
    public LoginDetails getLoginDetails() {
        if (loginDetails == null) {
            loadLoginDetails();
        }
        return loginDetails;
    }

    /**
     * Loads the login details of the stored session: the XSP is the host and port of the server
     * address setting "uServerAdd"; none without that setting.
     */
    public void loadLoginDetails() {
        HttpUrl server = HttpUrl.parse(Preferences.getString(ApiClient.KEY_SERVER, ""));
        loginDetails = server != null ? new LoginDetails(server.host() + ":" + server.port()) : null;
    }

    /** Fetches the user's profile from the server; completes without a result when it cannot be had. */
    public Observable<AppUtils.ProfileResult> requestUserProfile(boolean forceRefresh) {
        return Observable.fromCallable(() -> new AppUtils.ProfileResult(
                new Gson().fromJson(ApiClient.getInstance().call("profile", null), UserProfileData.class)))
                .doOnError(e -> AppLogger.error("UserSession", "Profile not fetched", e))
                .onErrorResumeNext(Observable.empty());
    }

    /**
     * Fetches a login token for the user from the server of the server address setting, on an io
     * thread. Fails when the server refuses or cannot be reached.
     */
    public Observable<String> fetchLoginToken() {
        return Observable.fromCallable(() -> {
            HttpUrl url = HttpUrl.get(Preferences.getString(ApiClient.KEY_SERVER, "")).newBuilder("loginToken")
                    .addQueryParameter("userId", getUserId()).build();
            try (Response response = ApiClient.getInstance().getHttpClient()
                    .newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("Login token: " + response.code() + " " + response.message());
                }
                return new JSONObject(response.body().string()).getString("token");
            }
        }).subscribeOn(Schedulers.io());
    }

    /** Looks the contact up in the server's directory (blocking); null when it is unknown or the lookup fails. */
    public XsiContact fetchContact(String id) {
        try {
            JSONObject entry = ApiClient.getInstance().xsi("GET", "xsi/directory", "id", id);
            if (entry == null) {
                return null;
            }
            XsiContact contact = new XsiContact();
            contact.setUserId(entry.optString("userId"));
            contact.setDisplayName(entry.optString("name"));
            contact.setPhoneNumber(entry.optString("number"));
            return contact;
        } catch (IOException e) {
            AppLogger.error("UserSession", "Directory lookup failed for " + id, e);
            return null;
        }
    }

    /** The bridge a bridge phone (type 3) reaches: its address; none without one. */
    public static String getBridge(String address) {
        return TextUtils.isEmpty(address) ? null : address;
    }

    /** Nothing is kept to copy: HomeScreenActivity.updateClipboard puts an empty text on the clipboard. */
    public String getClipboardText() {
        return "";
    }

    public String normalizeNumber(String number) {
        return PhoneNumberUtils.normalizeNumber(number);
    }

    /** Details of the login: the XSP server address. */
    public static class LoginDetails {
        private final String xsp;

        public LoginDetails(String xsp) {
            this.xsp = xsp;
        }

        public String getXsp() {
            return xsp;
        }
    }
}
