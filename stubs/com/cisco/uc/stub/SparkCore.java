package com.cisco.uc.stub;

import android.os.Handler;
import android.os.Looper;

import com.cisco.uc.ContactManager;
import com.cisco.uc.ImageManager;
import com.cisco.uc.SearchHelper;

/**
 * Stand-in for the chat engine's native core, which cannot be had: stubs/native/sparkcore.c hands
 * every native method of com.cisco.uc.impl.SparkClientImpl to the same-named method here, with the
 * client it was called on. It fills the fields the core fills, signs in once the delegate helper is
 * set, and keeps the client's conversations in a ChatStore.
 */
public final class SparkCore {
  private SparkCore() {
  }

  public static boolean init(Object client, Object authenticator, Object context, Object platform) {
    ChatStore store = ChatStore.create();
    Object conversations = ChatStore.newInstance("com.cisco.uc.impl.ConversationManagerImpl");
    Object messages = ChatStore.newInstance("com.cisco.uc.impl.MessagesManagerImpl");
    ChatStore.set(messages, "m_handle", store.handle);
    ChatStore.set(messages, "conversationManager", conversations);
    ChatStore.set(client, "m_handle", store.handle);
    ChatStore.set(client, "authenticator", authenticator);
    ChatStore.set(client, "conversationManager", conversations);
    ChatStore.set(client, "messagesManager", messages);
    ChatStore.set(client, "imageManager", new ImageManager() { });
    ChatStore.set(client, "contactManager", new ContactManager() { });
    return true;
  }

  /** False when the client was already shut down. */
  public static boolean uninit(Object client) {
    return ChatStore.remove(client) != null;
  }

  /** Signing in takes a turn of the main looper, as the core's does. */
  public static void setDelegateNative(Object client, Object delegate) {
    final ChatStore store = ChatStore.of(client);
    store.clientDelegate = delegate;
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        synchronized (store) {
          if (!store.loggedIn) {
            store.loggedIn = true;
            ChatStore.call(store.clientDelegate, "onSignedIn");
          }
        }
      }
    });
  }

  /** Network status 1 is connected, 0 is not. */
  public static void internetAvailabilityChanged(Object client, boolean hasInternet) {
    ChatStore store = ChatStore.of(client);
    synchronized (store) {
      store.online = hasInternet;
      ChatStore.call(store.clientDelegate, "onNetworkStatusChanged", hasInternet ? 1 : 0);
    }
  }

  /** The stand-in runs no background work for a power state to pause. */
  public static void handlePowerEvent(Object client, int state) {
  }

  public static void registerPushNotificationToken(Object client, String token) {
    ChatStore store = ChatStore.of(client);
    synchronized (store) {
      store.pushToken = token;
    }
  }

  public static boolean isLoggedIn(Object client) {
    ChatStore store = ChatStore.of(client);
    return store.loggedIn;
  }

  public static boolean isLoggingIn(Object client) {
    ChatStore store = ChatStore.of(client);
    return store.handle != 0 && !store.loggedIn;
  }

  public static boolean isMercuryConnected(Object client) {
    ChatStore store = ChatStore.of(client);
    return store.loggedIn && store.online;
  }

  public static SearchHelper createSearchHelper(Object client) {
    return new SearchHelper() { };
  }

  public static void removeUserDatabase(Object client) {
    ChatStore store = ChatStore.of(client);
    synchronized (store) {
      store.conversations.clear();
    }
  }

  /** The conversations live in memory, which cannot be corrupt. */
  public static boolean checkIsUserDBCorrupt(Object client) {
    return false;
  }

  /**
   * A pushed comment joins the conversation named by the last segment of its URL. Its text arrives
   * encrypted and the stand-in holds no keys, so it is empty; a message already known is ignored.
   */
  public static void injectPushNotificationPayload(Object client, String messageId, String conversationUrl,
    String senderId, String messageSender, String encryptionKeyUrl, long messagePublishedEpoch) {
    ChatStore store = ChatStore.of(client);
    synchronized (store) {
      String conversationId = conversationUrl.substring(conversationUrl.lastIndexOf('/') + 1);
      ChatStore.Conv conv = store.conversation(conversationId, false);
      if (conv.indexOf(messageId) >= 0) {
        return;
      }
      ChatStore.Person sender = conv.contact(senderId, null, messageSender);
      store.add(conv, new ChatStore.Msg(messageId, sender, "", messagePublishedEpoch, null));
      ChatStore.call(store.clientDelegate, "onReceivedMessage", "", messageSender, conversationId, senderId, null);
    }
  }
}
