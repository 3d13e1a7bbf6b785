package org.belrito.iris.managers;

import android.telephony.PhoneNumberUtils;

import com.belrito.android.logging.AppLogger;
import com.belrito.android.xsilibrary.LoginResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.model.XsiContact;
import com.google.gson.Gson;

import org.belrito.iris.http.ApiClient;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Preferences;

import java.io.IOException;
import java.net.URLEncoder;

import io.reactivex.Observable;

/** The signed-in user's session: login response and state, profile and login details. */
public class UserSession {

    private static UserSession instance;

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

    /** The signed-in user: the profile, which carries the user id. */
    public UserProfileData getCurrentUser() {
        return userProfile;
    }

    public String getUserId() {
        return userProfile != null ? userProfile.getUserId() : null;
    }

    public String getToken() {
        return Preferences.getString(ApiClient.KEY_TOKEN, null);
    }

    public LoginDetails getLoginDetails() {
        return loginDetails;
    }

    /** The details of the stored login: the server the user entered. */
    public void loadLoginDetails() {
        String server = Preferences.getString(ApiClient.KEY_SERVER, null);
        loginDetails = server != null ? new LoginDetails(server) : null;
    }

    /** Fetching the profile needs the XSI server: completes without a result for now. */
    public Observable<AppUtils.ProfileResult> requestUserProfile(boolean forceRefresh) {
        return Observable.empty();
    }

    /** Fetching a login token needs the server: completes without a token for now. */
    public Observable<String> fetchLoginToken() {
        return Observable.empty();
    }

    public Observable<String> getLoginToken() {
        return fetchLoginToken();
    }

    /** Looks the contact up in the server's directory (blocking); null when it is unknown or the lookup fails. */
    public XsiContact fetchContact(String id) {
        try {
            String answer = ApiClient.getInstance().call("directory?id=" + URLEncoder.encode(id, "UTF-8"), null);
            return new Gson().fromJson(answer, XsiContact.class);
        } catch (IOException e) {
            AppLogger.error("UserSession", "Directory lookup failed for " + id, e);
            return null;
        }
    }

    /** Bridge details come from the directory of a later issue: none yet. */
    public static String getBridge(String address) {
        return null;
    }

    /** The configuration text copied for a report; empty until the login response carries it. */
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
