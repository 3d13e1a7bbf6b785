// Stand-in for the chat engine's native core, which cannot be had (with stubs/native/sparkcore.c): see the class comment.
package com.cisco.uc.stub;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.cisco.uc.AuthenticatorBase;
import com.cisco.uc.Contact;
import com.cisco.uc.ContactManager;
import com.cisco.uc.ImageManager;
import com.cisco.uc.SearchHelper;
import com.cisco.uc.SearchResult;
import com.cisco.uc.impl.SparkClientContext;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
    final ChatStore store = ChatStore.create();
    Object conversations = ChatStore.newInstance("com.cisco.uc.impl.ConversationManagerImpl");
    Object messages = ChatStore.newInstance("com.cisco.uc.impl.MessagesManagerImpl");
    ChatStore.set(conversations, "m_handle", store.handle);
    ChatStore.set(messages, "m_handle", store.handle);
    ChatStore.set(messages, "conversationManager", conversations);
    ChatStore.set(client, "m_handle", store.handle);
    ChatStore.set(client, "authenticator", authenticator);
    ChatStore.set(client, "conversationManager", conversations);
    ChatStore.set(client, "messagesManager", messages);
    ChatStore.set(client, "imageManager", new Images(store));
    ChatStore.set(client, "contactManager", new ContactManager() {
      @Override public Contact getSelf() { return store.self; }
      @Override public Contact getContact(String idOrEmail) { return ConversationsCore.contact(store, idOrEmail); }
    });
    store.ciUrl = ((SparkClientContext) context).ciUrl;
    store.token = ((AuthenticatorBase) authenticator).getAccessToken();
    return true;
  }

  /** False when the client was already shut down; a shut-down core calls nobody back. */
  public static boolean uninit(Object client) {
    ChatStore store = ChatStore.remove(client);
    if (store != null) {
      synchronized (store) {
        store.clientDelegate = null;
        store.messagesDelegate = null;
      }
    }
    return store != null;
  }

  /**
   * Signing in takes a turn of the main looper, as the core's does. The core first asks the identity
   * (CI) service, on a background thread, who the token belongs to ("identity/me", which also lists
   * the people the user may chat with); a refusal or an unreachable service fails the sign-in with
   * the HTTP status (0 when there is none).
   */
  public static void setDelegateNative(Object client, Object delegate) {
    final ChatStore store = ChatStore.of(client);
    store.clientDelegate = delegate;
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          HttpURLConnection c = (HttpURLConnection) new URL(store.ciUrl + (store.ciUrl.endsWith("/") ? "" : "/") + "identity/me").openConnection();
          c.setRequestProperty("Authorization", "Bearer " + store.token);
          if (c.getResponseCode() != 200) {
            signInFailed(store, c.getResponseCode());
            return;
          }
          signedIn(store, new JSONObject(new String(readAll(c.getInputStream()), "UTF-8")));
        } catch (Exception e) {
          signInFailed(store, 0);
        }
      }
    }).start();
  }

  private static void signedIn(final ChatStore store, final JSONObject identity) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        synchronized (store) {
          if (!store.loggedIn) {
            store.self = person(identity);
            JSONArray people = identity.optJSONArray("people");
            for (int i = 0; people != null && i < people.length(); i++) {
              ChatStore.Person p = person(people.optJSONObject(i));
              store.people.put(p.id, p);
            }
            store.loggedIn = true;
            ChatStore.call(store.clientDelegate, "onSignedIn");
            receive(store);
          }
        }
      }
    });
  }

  private static void signInFailed(final ChatStore store, final int status) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        ChatStore.call(store.clientDelegate, "onInitializationFailed", status);
      }
    });
  }

  private static ChatStore.Person person(JSONObject json) {
    return new ChatStore.Person(json.optString("id"), json.optString("email"), json.optString("name"));
  }

  private static byte[] readAll(InputStream in) throws java.io.IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
    in.close();
    return out.toByteArray();
  }

  /** Network status 1 is connected, 0 is not; back online, the core fetches the messages pushed meanwhile. */
  public static void internetAvailabilityChanged(Object client, boolean hasInternet) {
    ChatStore store = ChatStore.of(client);
    synchronized (store) {
      store.online = hasInternet;
      ChatStore.call(store.clientDelegate, "onNetworkStatusChanged", hasInternet ? 1 : 0);
      receive(store);
    }
  }

  /** The app's power state: in the background (0) the core closes its live connection and relies on pushes. */
  public static void handlePowerEvent(Object client, int state) {
    ChatStore store = ChatStore.of(client);
    synchronized (store) {
      store.active = state != 0;
    }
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
    return store.loggedIn && store.online && store.active;
  }

  /**
   * A conversation is a hit when its title or one of its people's names holds the keyword (case
   * aside), a message when its text does: the message's id with its conversation's. The hits are
   * told on the main looper.
   */
  public static SearchHelper createSearchHelper(Object client) {
    final ChatStore store = ChatStore.of(client);
    return new SearchHelper() {
      @Override
      public void search(final String keyword, final SearchDelegate delegate) {
        final java.util.List<SearchResult> hits = new java.util.ArrayList<SearchResult>();
        String key = keyword.toLowerCase();
        synchronized (store) {
          for (ChatStore.Conv conv : store.conversations.values()) {
            boolean named = conv.title != null && conv.title.toLowerCase().contains(key);
            for (Contact c : conv.contacts) {
              named |= c != store.self && c.getDisplayName() != null && c.getDisplayName().toLowerCase().contains(key);
            }
            if (named) {
              hits.add(hit(conv.id, ""));
            }
            for (ChatStore.Msg msg : conv.messages) {
              if (msg.text != null && msg.text.toLowerCase().contains(key)) {
                hits.add(hit(msg.id, conv.id));
              }
            }
          }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            delegate.onSearchResults(keyword, hits.toArray(new SearchResult[0]));
          }
        });
      }
    };
  }

  private static SearchResult hit(final String itemId, final String secondaryId) {
    return new SearchResult() {
      @Override public String getItemId() { return itemId; }
      @Override public String getSecondaryId() { return secondaryId; }
    };
  }

  public static void removeUserDatabase(Object client) {
    ChatStore store = ChatStore.of(client);
    synchronized (store) {
      store.conversations.clear();
    }
  }

  /**
   * A pushed comment joins the conversation named by the last segment of its URL; its text is the
   * comment's display name (the service encrypts it with the key at encryptionKeyUrl; the stand-in's
   * pushes carry it plain). A conversation the core does not know yet is the one-to-one chat with the
   * sender. The core fetches it once signed in and online, so until then it waits. A
   * message already known is ignored. The sender's name and email are the ones the identity service
   * listed, or none for a stranger.
   */
  public static void injectPushNotificationPayload(Object client, final String messageId, final String conversationUrl,
    final String senderId, final String messageSender, String encryptionKeyUrl, final long messagePublishedEpoch) {
    final ChatStore store = ChatStore.of(client);
    synchronized (store) {
      store.pushed.add(new Runnable() {
        @Override
        public void run() {
          String conversationId = conversationUrl.substring(conversationUrl.lastIndexOf('/') + 1);
          ChatStore.Conv conv = store.conversations.get(conversationId);
          if (conv == null) {
            conv = MessagesCore.direct(store, senderId, "", conversationId);
          }
          if (conv.indexOf(messageId) < 0) {
            ChatStore.Person known = store.people.get(senderId);
            ChatStore.Person sender = conv.contact(senderId, known != null ? known.email : "", known != null ? known.name : null);
            store.add(conv, new ChatStore.Msg(messageId, sender, messageSender, messagePublishedEpoch, null));
            ChatStore.call(store.clientDelegate, "onReceivedMessage", messageSender, sender.name, conv.id, senderId, null);
          }
        }
      });
      receive(store);
    }
  }

  /** Takes in the pushed messages while signed in and online. */
  private static void receive(ChatStore store) {
    while (store.loggedIn && store.online && !store.pushed.isEmpty()) {
      store.pushed.remove(0).run();
    }
  }

  /** The core's avatars, kept in memory by user id; the user's own upload completes at once. */
  private static final class Images implements ImageManager {
    private final ChatStore store;

    Images(ChatStore store) {
      this.store = store;
    }

    @Override
    public Bitmap getAvatar(String userId) {
      synchronized (store) {
        return store.avatars.get(userId);
      }
    }

    @Override
    public void uploadAvatar(Bitmap bitmap, UploadAvatarProgress progress) {
      progress.onStatusChange(-1, 0);
      synchronized (store) {
        store.avatars.put(store.self.id, bitmap);
      }
      progress.onStatusChange(0, bitmap != null ? 1 : 2);
    }
  }
}
