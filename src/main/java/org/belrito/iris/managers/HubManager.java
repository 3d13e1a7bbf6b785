/*
 * Prunes or wipes the OkHttp cookies that the persistent cookie jar saves in shared preferences.
 * Each call builds a new SharedPrefsCookiePersistor over the app context, then reads from and
 * removes from the stored set.
 */
package org.belrito.iris.managers;

import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import org.belrito.iris.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;

/** The hub: web call settings and services from the server, whose session the stored cookies keep. */
public class HubManager {

    private static HubManager instance;

    public static synchronized HubManager getInstance() {
        if (instance == null) {
            instance = new HubManager();
        }
        return instance;
    }

    /** Back in the app: the cookies that have expired go, so the next call settings page starts a new session. */
    public void refresh() {
        SharedPrefsCookiePersistor persistor = new SharedPrefsCookiePersistor(AppUtils.getAppContext());
        // The expired cookies are collected first and removed in one call after the loop, so
        // nothing is removed while loadAll's result is still being walked.
        List<Cookie> expired = new ArrayList<>();
        for (Cookie cookie : persistor.loadAll()) {
            // expiresAt is in epoch milliseconds, like currentTimeMillis; a cookie whose expiry
            // equals the current time is kept.
            if (cookie.expiresAt() < System.currentTimeMillis()) {
                expired.add(cookie);
            }
        }
        persistor.removeAll(expired);
    }

    /** Signed out: the hub's session cookies go. */
    public void reset() {
        SharedPrefsCookiePersistor persistor = new SharedPrefsCookiePersistor(AppUtils.getAppContext());
        // Removes every stored cookie, expired or not.
        persistor.removeAll(persistor.loadAll());
    }
}
