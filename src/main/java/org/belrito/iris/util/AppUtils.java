package org.belrito.iris.util;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.logging.AppLogger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.ServiceSettings;
import com.belrito.android.utils.AppInfo;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.redcentric.connect_mobile.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.ContactPhone;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.dialogs.ProgressMessageDialog;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.NetworkMonitor;
import org.belrito.iris.managers.UserSession;

/**
 * App-wide helpers around the application context, which the application sets at start: feature
 * switches, contacts' names, drawables, dialogs and intents.
 */
public class AppUtils {

    private static final String TAG = "AppUtils";
    private static Context appContext;
    private static ProgressMessageDialog progressDialog;
    private static HandlerThread backgroundThread;

    /** Contact names show the first name first. */
    public static boolean displayFirstNameFirst = true;
    /** Contacts are sorted by first name. */
    public static boolean sortByFirstName = true;

    public static void setAppContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public static void tintDrawable(Drawable drawable, int colorId) {
        DrawableCompat.setTint(drawable, BrandingUtils.getBrandedColor(appContext, colorId));
    }

    /** Tints the drawable resource itself, so every later use of it shows the colour. */
    public static void tintDrawableResource(int drawableId, int colorId) {
        tintDrawable(ContextCompat.getDrawable(appContext, drawableId), colorId);
    }

    /** A tinted copy of the drawable resource. */
    public static Drawable getTintedDrawable(int drawableId, int colorId) {
        Drawable drawable = ContextCompat.getDrawable(appContext, drawableId).mutate();
        tintDrawable(drawable, colorId);
        return drawable;
    }

    /** The branded colour as "#RRGGBB". */
    public static String getColorHex(int colorId) {
        return String.format("#%06X", 0xFFFFFF & BrandingUtils.getBrandedColor(appContext, colorId));
    }

    public static String getFilesPath() {
        return appContext.getFilesDir().getAbsolutePath();
    }

    public static void createDirectory(String base, String name) {
        new File(base, name).mkdirs();
    }

    /**
     * Reads the stream to its end and closes it; on a read error it returns what was read so far.
     */
    public static byte[] readBytes(InputStream inputStream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int n;
            while ((n = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            inputStream.close();
        } catch (IOException e) {
            AppLogger.error(TAG, e.getMessage(), e);
        }
        return out.toByteArray();
    }

    public static boolean isLoggedIn() {
        return Preferences.getBoolean(ApiClient.KEY_LOGGED_IN, false);
    }

    public static void setLoggedIn(boolean loggedIn) {
        Preferences.putBoolean(ApiClient.KEY_LOGGED_IN, loggedIn);
    }

    public static UserProfileData getCurrentUser() {
        return UserSession.getInstance().getUserProfile();
    }

    /** The user's own id, as the chat messages name the local user. */
    public static String getLocalUserName() {
        return UserSession.getInstance().getUserId();
    }

    /** The chat domain of the user: the part of the user's id after the "@"; null before the user is known. */
    public static String getDomain() {
        String userId = getLocalUserName();
        return userId != null && userId.contains("@") ? userId.substring(userId.indexOf('@') + 1) : null;
    }

    /** The user agent of the app's web requests, e.g. "Connect/1.0 (Android 14)". */
    public static String getUserAgent() {
        return appContext.getString(R.string.app_name) + "/" + AppInfo.getVersionName(appContext)
                + " (Android " + Build.VERSION.RELEASE + ")";
    }

    public static ConfigDetailsBean getConfigDetails() {
        return ApiClient.getInstance().getConfigDetails();
    }

    public static boolean isNetworkAvailable() {
        return NetworkMonitor.getInstance().isConnected(appContext);
    }

    /** The developer option "Don't keep activities". */
    public static boolean isAlwaysFinishActivitiesEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
    }

    public static boolean isLandscape() {
        return appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Tablets show a list and its details side by side. */
    public static boolean isDualPane() {
        return appContext.getResources().getBoolean(R.bool.isTablet);
    }

    /** A tablet held in landscape. */
    public static boolean isWideLayout() {
        return isDualPane() && isLandscape();
    }

    // The feature switches below follow the server's configuration; each is off until it arrives.

    /** Calls go through the XSI server, so calling is on once the server's configuration has arrived. */
    public static boolean isVoiceEnabled() {
        return getConfigDetails() != null;
    }

    /** On when the server's configuration enables VoIP calling. */
    public static boolean isVoipEnabled() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isCallVoipEnabled();
    }

    public static boolean isVoipAvailable() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isVoipAvailable();
    }

    /** On when the server's configuration shows the voicemail service. */
    public static boolean isVoicemailEnabled() {
        ConfigDetailsBean config = getConfigDetails();
        if (config != null && config.getServices() != null) {
            for (ServiceSettings service : config.getServices()) {
                if ("voicemail".equals(service.getName())) {
                    return service.isVisible();
                }
            }
        }
        return false;
    }

    /** Messaging is on when the configuration server turns it on. */
    public static boolean isMessagingEnabled() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isMessagingEnabled();
    }

    public static boolean isGroupMessagingEnabled() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isGroupMessagingEnabled();
    }

    public static boolean isConversationEnabled() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isConversationEnabled();
    }

    public static boolean isMessageSyncRequired() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isMessageSyncRequired();
    }

    /** Presence is a branding switch (bool presence_enabled), not a server setting. */
    public static boolean isPresenceEnabled() {
        return appContext.getResources().getBoolean(R.bool.presence_enabled);
    }

    /** On once the server's configuration has arrived (it names the warning period). */
    public static boolean isPasswordExpiryCheckEnabled() {
        return getConfigDetails() != null;
    }

    public static boolean isLongPressDisabled() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isLongPressDisabled();
    }

    public static boolean isOfflineMode() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isOfflineMode();
    }

    public static boolean isLimitedMenu() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isLimitedMenu();
    }

    public static boolean isCallHistoryEnabled() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isCallHistoryEnabled();
    }

    /** The call history comes with calling. */
    public static boolean isCallLogEnabled() {
        return isVoiceEnabled();
    }

    public static boolean isSettingsEnabled() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isSettingsEnabled();
    }

    /** The user skipped the phone number prompt (its Skip button). */
    public static boolean hasSkippedPhoneNumber() {
        return Preferences.getBoolean("phoneNumberSkipped", false);
    }

    public static boolean isCallPullRestricted() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isCallPullRestricted();
    }

    public static boolean isLaunchCallFromEnabled() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isLaunchCallFromEnabled();
    }

    /** Signed in, with an XSI server to reach (the branding's endpoint, else the server address setting). */
    public static boolean isXsiEnabled() {
        return isLoggedIn() && !TextUtils.isEmpty(BrandingUtils.getEndpointUrl());
    }

    public static boolean isCallFromEnabled() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isCallFromEnabled();
    }

    public static boolean isCallFromRequested() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isCallFromRequested();
    }

    public static boolean isJoinRoomMode() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isJoinRoomMode();
    }

    public static boolean isRestrictedMode() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isRestrictedMode();
    }

    public static boolean shouldLaunchRecentRoom() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isLaunchRecentRoom();
    }

    /** On unless turned off in the settings. */
    public static boolean isAutoUpgradeCheckEnabled() {
        return Preferences.getBoolean("autoUpgradeCheck", true);
    }

    public static boolean isLocalConfig() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isLocalConfig();
    }

    public static boolean isRotationSupported() {
        ConfigDetailsBean config = getConfigDetails();
        return config != null && config.isRotationSupported();
    }

    /** Sets the sort settings back to first name first, sorted by first name. */
    public static void resetContactSortSettings() {
        displayFirstNameFirst = true;
        sortByFirstName = true;
    }

    public static String getDisplayName(Contact2 contact) {
        return contact.getDisplayName();
    }

    public static String getDisplayName(Contact2 contact, boolean firstNameFirst) {
        return contact.getDisplayName();
    }

    /** The contact's number of that type (2 work, 8 mobile, 4 extension), as its directory entry gives them. */
    public static String getPhoneNumber(Contact2 contact, int type, boolean formatted) {
        String number = contact == null ? null : type == 2 ? contact.getPhoneNumber()
                : type == 8 ? contact.getMobile() : type == 4 ? contact.getExtension() : null;
        return number != null && formatted ? formatNumber(number) : number;
    }

    /** Names in Chinese, Japanese or Korean script are shown family name first. */
    public static boolean isEasternNameOrder(String firstName, String lastName) {
        String name = firstName + lastName;
        for (int i = 0; i < name.length(); ) {
            int codePoint = name.codePointAt(i);
            Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
            if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HANGUL
                    || script == Character.UnicodeScript.HIRAGANA || script == Character.UnicodeScript.KATAKANA) {
                return true;
            }
            i += Character.charCount(codePoint);
        }
        return false;
    }

    /** The initials of the first two words, e.g. "Ann Lee" gives "AL". */
    public static String getAvatarText(String name, Object unused) {
        StringBuilder text = new StringBuilder();
        if (name != null) {
            for (String word : name.trim().split("\\s+")) {
                if (!word.isEmpty() && text.length() < 2) {
                    text.append(Character.toUpperCase(word.charAt(0)));
                }
            }
        }
        return text.toString();
    }

    /** A round copy of the bitmap, as wide as its shorter side. */
    public static Bitmap makeCircularBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    public static ContactRecord toContactRecord(String jid, String phoneNumber) {
        return new ContactRecord(jid, phoneNumber);
    }

    /** The number of the contact's first phone entry, or null when it has none. */
    public static String getCallNumber(Contact contact) {
        List<ContactPhone> phones = contact != null ? contact.getPhones() : null;
        return phones != null && !phones.isEmpty() ? phones.get(0).getAddress() : null;
    }

    /** The number formatted for the device's country, or as given when it cannot be. */
    public static String formatNumber(String number) {
        String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
        return formatted != null ? formatted : number;
    }

    public static boolean isOutgoing(MessageBean message) {
        return message.isSender();
    }

    /** The number as a long, or 0 when it is not one. */
    public static long toLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The stored outgoing call option (3: VoIP), kept across restarts. */
    public static final String KEY_OUTGOING_CALL_OPTION = "outgoingCallOption";

    /** The outgoing call option of the session, also stored for the next start. */
    public static void setOutgoingCallOption(int option) {
        CallSettings.getInstance().setOutgoingCallOption(option);
        Preferences.putInt(KEY_OUTGOING_CALL_OPTION, option);
    }

    public static void showAlertDialog(Activity activity, String title, String message, String positive, String negative,
                                       DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(positive, listener);
        if (negative != null) {
            builder.setNegativeButton(negative, listener);
        }
        builder.show();
    }

    /** Shows the one progress dialog with the message. */
    public static void showProgressDialog(Activity activity, String message) {
        dismissProgressDialog();
        progressDialog = new ProgressMessageDialog(activity);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public static void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /** Warns that the password expires in daysLeft days, and notes when the user was warned. */
    public static void showPasswordExpiryDialog(Activity activity, long daysLeft) {
        Preferences.getInstance().setPasswordExpiryShownTime(getLocalUserName(), System.currentTimeMillis());
        showAlertDialog(activity, activity.getString(R.string.password_expiry_title),
                activity.getString(R.string.password_expiry_message, daysLeft), activity.getString(R.string.ok), null, null);
    }

    /** Warns that the session ends within daysLeft days (0: within a day), so the user signs in again. */
    public static void showTokenExpiryDialog(Activity activity, Integer daysLeft) {
        showAlertDialog(activity, activity.getString(R.string.token_expiry_title),
                activity.getString(R.string.token_expiry_message, daysLeft), activity.getString(R.string.ok), null, null);
    }

    /** Back from the permission settings: the permissions still missing are asked for again. */
    public static void handlePermissionResult(Activity activity, boolean granted) {
        if (!granted && activity instanceof BaseActivity) {
            ((BaseActivity) activity).checkRuntimePermissions(activity);
        }
    }

    public static void setStatusMessage(Context context, String message) {
    }

    /** Opens the help page in the browser: the configuration's help address, else the helpURL string. */
    public static void openHelp() {
        ConfigDetailsBean config = getConfigDetails();
        String helpUrl = config != null ? config.getHelpUrl() : null;
        openUrl(!TextUtils.isEmpty(helpUrl) ? helpUrl : appContext.getString(R.string.helpURL));
    }

    public static void onAppBackground() {
        ((IrisApp) appContext).getServiceController().onAppBackground();
    }

    /** Forgets the session: token, logged-in flag and the signed-in user's profile. */
    public static void clearSessionData() {
        ApiClient.getInstance().logout(appContext);
    }

    /** Removes the chat client's settings of the signed-out user. */
    public static void clearData() {
        Preferences.getInstance().clearChatClient();
    }

    public static void stopServices(Context context) {
        ((IrisApp) context.getApplicationContext()).getServiceController().stop();
    }

    public static void sendLocalBroadcast(Context context, String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }

    /** Asks the widgets of the provider to update, passing the state (1 = signed in, 2 = out). */
    public static void updateWidgets(int state, Class<?> provider) {
        ComponentName component = new ComponentName(appContext, provider);
        int[] ids = AppWidgetManager.getInstance(appContext).getAppWidgetIds(component);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        intent.putExtra("state", state);
        appContext.sendBroadcast(intent);
    }

    /** Opens the login screen as a new task; finish also closes the activity. */
    public static void showLoginScreen(Activity activity, boolean finish) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        if (finish) {
            activity.finish();
        }
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardUtils.update(text);
    }

    /** Opens an e-mail app with the subject and body; recipients and attachment may be null. */
    public static void sendEmail(Activity activity, String subject, String body, String[] recipients, Uri attachment) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (recipients != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        }
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
        }
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    public static void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    /** Hides the soft keyboard from the view, which takes its own key input. */
    public static void updateKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static OkHttpClient.Builder newHttpClientBuilder(OkHttpClient client) {
        return client.newBuilder();
    }

    /** The looper of one background thread, started on first use. */
    public static synchronized Looper getBackgroundLooper() {
        if (backgroundThread == null) {
            backgroundThread = new HandlerThread("background");
            backgroundThread.start();
        }
        return backgroundThread.getLooper();
    }

    /** The result of a profile request. */
    public static class ProfileResult {
        private Object result;

        public ProfileResult(Object result) {
            this.result = result;
        }

        public Object getResult() {
            return result;
        }
    }
}
