/*
 * Wraps SharedPreferences in static getters and setters for plain keys, plus instance methods for
 * the chat client's settings, the credentials and the per-user password reminder. Every call looks
 * the preferences up again from the application context instead of holding them. Writes go through
 * apply, which returns before the disk write, except commitBoolean and flush, which block. The
 * "app" file is separate, so clearing keys in the default file never touches it.
 */
package org.belrito.iris.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.belrito.iris.http.ApiClient;

/**
 * The app's settings, kept in the default SharedPreferences of the application context. The
 * "app" settings are kept apart.
 */
public class Preferences {

    private static Preferences instance;

    /**
     * Android keeps one SharedPreferences object per file name, so looking it up on each call
     * still reaches the same store and the same in-memory values.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppUtils.getAppContext());
    }

    /**
     * MODE_PRIVATE limits the file to this app; its keys live apart from the default file, so
     * remove and the clear methods leave them alone.
     */
    private static SharedPreferences appPrefs() {
        return AppUtils.getAppContext().getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    /**
     * Only the instance methods below need this object; the static methods work without it.
     */
    public static synchronized Preferences getInstance() {
        if (instance == null) {
            instance = new Preferences();
        }
        return instance;
    }

    public static String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a read straight
        // after already sees the new value.
        prefs().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /** Writes at once, before returning. */
    public static void commitBoolean(String key, boolean value) {
        // commit blocks the calling thread until the write finishes; its boolean result is ignored
        // here.
        prefs().edit().putBoolean(key, value).commit();
    }

    public static int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    /** Writes the pending changes to storage before returning. */
    public static void flush() {
        prefs().edit().commit();
    }

    public static boolean getAppBoolean(String key, boolean defaultValue) {
        return appPrefs().getBoolean(key, defaultValue);
    }

    public static void putAppBoolean(String key, boolean value) {
        appPrefs().edit().putBoolean(key, value).apply();
    }

    /** The access token's expiry in seconds, or -1 when none is known. */
    public static Long getTokenExpiry() {
        // getLong returns a primitive that is boxed on return, so the result is never null.
        return prefs().getLong(ApiClient.KEY_TOKEN_EXPIRY, -1L);
    }

    public static long getLastSyncTime() {
        // 0 when nothing has been stored under the key.
        return prefs().getLong("lastSyncTime", 0L);
    }

    public static long getLastUpgradeCheckTime() {
        // 0 when nothing has been stored under the key.
        return prefs().getLong("lastUpgradeCheckTime", 0L);
    }

    /** The device's own phone number. */
    public static String getPhoneNumber(String defaultValue) {
        return prefs().getString("phoneNumber", defaultValue);
    }

    public static void putPhoneNumber(String phoneNumber) {
        // Goes through putString with the same "phoneNumber" key that getPhoneNumber reads.
        putString("phoneNumber", phoneNumber);
    }

    public String getClientId() {
        return getString("clientId", null);
    }

    public String getClientSecret() {
        return getString("clientSecret", null);
    }

    public String getAccessToken() {
        return getString(ApiClient.KEY_TOKEN, null);
    }

    public String getCiUrl() {
        return getString("ciUrl", null);
    }

    /** The chat client's id and secret and its identity service's address, from the configuration. */
    public void setChatClient(String clientId, String clientSecret, String ciUrl) {
        // One editor applies all three keys together, so readers never see a new id with an old
        // secret.
        prefs().edit().putString("clientId", clientId).putString("clientSecret", clientSecret).putString("ciUrl", ciUrl).apply();
    }

    /** When the password expiry reminder was last shown to the user, in ms; 0 when never. */
    public long getPasswordExpiryShownTime(String userId) {
        // The key carries the user id, so each user has a separate reminder time; e.g. user "u1"
        // reads "passwordExpiryShownTime_u1", and a null id becomes
        // "passwordExpiryShownTime_null".
        return prefs().getLong("passwordExpiryShownTime_" + userId, 0L);
    }

    public void setPasswordExpiryShownTime(String userId, long time) {
        putLong("passwordExpiryShownTime_" + userId, time);
    }

    /** Removes the stored login credentials: the password and the tokens. */
    public void clearCredentials() {
        // The chat client's ciUrl is not among the removed keys; clearChatClient covers it.
        prefs().edit().remove("clientId").remove("clientSecret").remove(ApiClient.KEY_TOKEN).remove(ApiClient.KEY_PASSWORD).apply();
    }

    /** Removes the chat client's settings: its id, secret and identity service's address. */
    public void clearChatClient() {
        // Putting a null string removes the key, so all three settings read back as null
        // afterwards.
        setChatClient(null, null, null);
    }
}
