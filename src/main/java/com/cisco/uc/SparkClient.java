/*
 * Entry point of the chat engine: it hands out the conversation, message, image and contact
 * managers, reports sign-in and connection state, takes push payloads, push tokens and power
 * events, and tells registered delegates of changes.
 */
package com.cisco.uc;

import android.os.Looper;

import java.util.Map;

/**
 * The chat client: its managers, sign-in state, push payloads and the delegates told of changes.
 */
public interface SparkClient {
  void terminate();

  AuthenticatorBase getAuthenticator();

  ConversationManager getConversationManager();

  MessagesManager getMessagesManager();

  ImageManager getImageManager();

  ContactManager getContactManager();

  boolean init();

  /**
   * Delegates are told on the looper given here; unregisterDelegate takes one off again.
   */
  void registerDelegate(SparkClientDelegate delegate, Looper looper);

  void unregisterDelegate(SparkClientDelegate delegate);

  boolean handlePushNotification(Map<String, String> userInfo);

  /** The app's power state: 1 in the foreground, 0 in the background. */
  void handlePowerEvent(int state);

  void registerPushNotificationToken(String token);

  boolean isLoggedIn();

  boolean isLoggingIn();

  boolean isMercuryConnected();

  SearchHelper createSearchHelper();

  void removeUserDatabase();

  boolean checkIsUserDBCorrupt();

  /**
   * Told of sign-in, network and incoming-message events, on the looper it was registered with.
   */
  interface SparkClientDelegate {
    void onSignedIn();

    void onSignedOut();

    void onNetworkStatusChanged(int status);

    void onInitializationFailed(int reason);

    /**
     * Carries the message text, the sender as shown and as an id, the conversation id and an alert
     * type.
     */
    void onReceivedMessage(String message, String from, String conversationId, String senderId, String alertType);
  }
}
