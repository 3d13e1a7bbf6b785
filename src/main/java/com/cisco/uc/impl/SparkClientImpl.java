/*
 * Wraps a native client and feeds it Android events. The constructor initializes native code with
 * a PlatformUtils callback, enables message callbacks, registers a connectivity receiver and hands
 * a listener dispatcher to native code, in that order. Connectivity broadcasts are reduced to
 * availability changes by comparing the active network's id and connected flag with the last
 * values seen. Push payloads are parsed from JSON, checked, and forwarded field by field to native
 * code. terminate unregisters the receiver and runs native uninit.
 */
package com.cisco.uc.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.cisco.uc.AuthenticatorBase;
import com.cisco.uc.ContactManager;
import com.cisco.uc.ConversationManager;
import com.cisco.uc.ImageManager;
import com.cisco.uc.MessagesManager;
import com.cisco.uc.SearchHelper;
import com.cisco.uc.SparkClient;
import com.wx.scf.PlatformUtils;
import com.wx.scf.PlatformUtilsCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class SparkClientImpl implements SparkClient {
  private final static String TAG = "SparkClientImpl";

  private AuthenticatorBase authenticator;
  private ConversationManager conversationManager;
  private MessagesManager messagesManager;
  private ImageManager imageManager;
  private ContactManager contactManager;
  private SparkClientDelegateImpl m_delegate;
  /**
   * Empty until a connected network is seen. getNetworkID also returns empty while offline, so two
   * offline states compare as equal.
   */
  private String m_networkID = "";
  /**
   * Starts true, so a first broadcast received while offline sends a loss.
   */
  private boolean m_hasInternet = true;
  private Context m_context = null;
  private PlatformUtils platformUtils;

  private BroadcastReceiver m_receiver = new SparkClientBroadcastReceiver();

  class SparkClientBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // The receiver is registered only for connectivity changes, but the action is still checked
      // before acting on it.
      if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
        updateNetworkState();
      }
    }
  }

  public SparkClientImpl(Context context, AuthenticatorBase authenticator, final SparkClientContext sparkClientContext)
    throws Exception {
    // Published timestamps end in a literal Z, so the formatter is pinned to UTC; otherwise the
    // device's zone would shift the parsed epoch.
    m_dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

    m_connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    m_delegate = new SparkClientDelegateImpl();
    platformUtils = new PlatformUtils(context);
    // A false result aborts construction before the receiver is registered, so there is nothing to
    // unregister later.
    if (!init(authenticator, sparkClientContext, platformUtils)) {
      throw new Exception("Unable to initialize SparkClientImpl");
    }

    // Runs only after native init has succeeded; from then on the messages manager's native
    // callbacks have a holder to call.
    messagesManager.enableDelegate();

    IntentFilter filter = new IntentFilter();
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    m_context = context;
    m_context.registerReceiver(m_receiver, filter);

    // Listeners registered before this point are kept by m_delegate and notified once native code
    // starts calling it.
    setDelegateNative(m_delegate);
  }

  @Override
  public void terminate() {
    // The null check lets a second terminate skip unregistering, which for a receiver no longer
    // registered would throw IllegalArgumentException.
    if (m_context != null) {
      m_context.unregisterReceiver(m_receiver);
      m_context = null;
    }
    m_receiver = null;
    authenticator = null;
    this.finalize();
  }

  @Override
  protected void finalize() {
    uninit();
  }

  @Override
  public AuthenticatorBase getAuthenticator() {
    return authenticator;
  }

  @Override
  public ConversationManager getConversationManager() {
    return conversationManager;
  }

  @Override
  public MessagesManager getMessagesManager() {
    return messagesManager;
  }

  @Override
  public ImageManager getImageManager() {
    return imageManager;
  }

  @Override
  public ContactManager getContactManager() {
    return contactManager;
  }

  @Override
  public boolean init() {
    return true;
  }

  @Override
  public void registerDelegate(SparkClientDelegate delegate, Looper looper) {
    m_delegate.register(delegate, looper);
  }

  @Override
  public void unregisterDelegate(SparkClientDelegate delegate) {
    m_delegate.unregister(delegate);
  }

  @Override
  public boolean handlePushNotification(Map<String, String> userInfo) {
    // The payload JSON sits under key "d"; when it is absent the notification is not handled and
    // false is returned.
    String dataJsonString = userInfo.get("d");
    if (dataJsonString == null) {
      return false;
    }
    try {
      JSONObject dataJson = new JSONObject(dataJsonString);
      JSONObject objectJson = dataJson.getJSONObject("object");
      // Only payloads whose object type is "comment" are injected; any other type returns false.
      if (!TextUtils.equals("comment", objectJson.getString("objectType"))) {
        return false;
      }
      String senderId = dataJson.getJSONObject("actor").getString("entryUUID");
      String messageSender = objectJson.getString("displayName");
      String messageId = dataJson.getString("id");
      String encryptionKeyUrl = dataJson.getString("encryptionKeyUrl");
      String messagePublishedJsonString = dataJson.getString("published");
      Date messagePublished = null;
      String conversationUrl = dataJson.getJSONObject("target").getString("id");

      // An unparsable timestamp is tolerated and becomes epoch 0 further down.
      try {
        messagePublished = m_dateFormatter.parse(messagePublishedJsonString);
      } catch (ParseException ex) {
      }

      // A missing key throws JSONException, which is caught and logged below. Keys that are
      // present but empty return false here without logging.
      if (TextUtils.isEmpty(messageId)
        || TextUtils.isEmpty(conversationUrl)
        || TextUtils.isEmpty(senderId)
        || TextUtils.isEmpty(messageSender)
        || TextUtils.isEmpty(encryptionKeyUrl)) {
        return false;
      }

      // For example, "1970-01-01T00:00:01.000Z" gives 1000 milliseconds, and an unparsable value
      // gives 0.
      long messagePublishedEpoch = messagePublished != null ? messagePublished.getTime() : 0;

      injectPushNotificationPayload(messageId, conversationUrl, senderId, messageSender, encryptionKeyUrl, messagePublishedEpoch);

      return true;
    } catch (Exception ex) {
      Log.e(TAG, "Error parsing push payload", ex);
    }

    return false;
  }

  private void updateNetworkState() {
    NetworkInfo networkInfo = m_connectivityManager.getActiveNetworkInfo();
    boolean isConnected = networkInfo != null && networkInfo.isConnected();
    String networkId = getNetworkID();
    // A change is sent if either the network id or the connected flag differs from the last
    // values. For example, moving between two Wi-Fi networks changes only the id, and that still
    // counts.
    boolean sendNetworkStatus = !networkId.equals(m_networkID) || (isConnected != m_hasInternet);
    Log.v(TAG, "[reconnect] updateNetworkState -> isConnected: " + isConnected + ", previousNetworkConnectedState: " + m_hasInternet + ", networkID: " + networkId + ", previousNetworkID: " + m_networkID);

    if (sendNetworkStatus) {
      Log.v(TAG, "[reconnect] onNetwork State change Receive: send net " + (isConnected ? "available" : "unavailable"));
      // A change is sent as a loss, followed by a gain when connected. Switching networks while
      // online sends false then true; going from offline to online sends only true; going offline
      // sends only false.
      if (m_hasInternet) {
        internetAvailabilityChanged(false);
      }
      if (isConnected) {
        internetAvailabilityChanged(true);
      }

      // Saved only when a change was sent, so repeated identical broadcasts send nothing.
      m_hasInternet = isConnected;
      m_networkID = networkId;
    }
  }

  private String getNetworkID() {
    NetworkInfo networkInfo = m_connectivityManager.getActiveNetworkInfo();
    String networkId = "";
    if (networkInfo != null && networkInfo.isConnected()) {
      // Joins the type name and extra info, so two networks of the same type with different extra
      // info count as different.
      networkId = networkInfo.getTypeName() + ":" + networkInfo.getExtraInfo();
    }
    return networkId;
  }

  /**
   * Each method wraps one listener call in a Notification and passes it to the inherited notify.
   * The constructor registers this instance with native code.
   */
  static class SparkClientDelegateImpl extends MultiCastDelegate<SparkClientDelegate> {
    void onSignedIn() {
      notify(new MultiCastDelegate.Notification<SparkClientDelegate>() {

        @Override
        public void notify(SparkClientDelegate delegate) {
          delegate.onSignedIn();
        }
      });
    }

    void onSignedOut() {
      notify(new MultiCastDelegate.Notification<SparkClientDelegate>() {

        @Override
        public void notify(SparkClientDelegate delegate) {
          delegate.onSignedOut();
        }
      });
    }

    void onNetworkStatusChanged(final int status) {
      notify(new MultiCastDelegate.Notification<SparkClientDelegate>() {

        @Override
        public void notify(SparkClientDelegate delegate) {
          delegate.onNetworkStatusChanged(status);
        }
      });
    }

    void onInitializationFailed(final int reason) {
      notify(new MultiCastDelegate.Notification<SparkClientDelegate>() {

        @Override
        public void notify(SparkClientDelegate delegate) {
          delegate.onInitializationFailed(reason);
        }
      });
    }

    void onReceivedMessage(final String message, final String from, final String conversationId, final String senderId, final String alertType) {
      notify(new MultiCastDelegate.Notification<SparkClientDelegate>() {

        @Override
        public void notify(SparkClientDelegate delegate) {
          delegate.onReceivedMessage(message, from, conversationId, senderId, alertType);
        }
      });
    }
  }

  private long m_handle;
  private ConnectivityManager m_connectivityManager;
  /**
   * Shared by every push-parsing call; its time zone is set to UTC in the constructor.
   */
  private SimpleDateFormat m_dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

  //--------------------------------------------------------------------------
  // Native Methods:
  private native boolean init(AuthenticatorBase i_authenticator, SparkClientContext context, PlatformUtilsCallback callback);

  private native boolean uninit();

  private native void setDelegateNative(SparkClientDelegateImpl delegate);

  private native void internetAvailabilityChanged(boolean hasInternet);

  @Override
  public native void handlePowerEvent(int state);

  @Override
  public native void registerPushNotificationToken(String token);

  @Override
  public native boolean isLoggedIn();

  @Override
  public native boolean isLoggingIn();

  @Override
  public native boolean isMercuryConnected();

  @Override
  public native SearchHelper createSearchHelper();

  @Override
  public native void removeUserDatabase();

  @Override
  public native boolean checkIsUserDBCorrupt();

  private native void injectPushNotificationPayload(
    String messageId,
    String conversationUrl,
    String senderId,
    String messageSender,
    String encryptionKeyUrl,
    long messagePublishedEpoch);
}
