// Stand-in for the chat engine's native core, which cannot be had (with stubs/native/sparkcore.c): see the class comment.
package com.cisco.uc.stub;

import com.cisco.uc.Message;
import com.cisco.uc.SendFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the chat engine's native core, which cannot be had: stubs/native/sparkcore.c hands
 * every native method of com.cisco.uc.impl.MessagesManagerImpl to the same-named method here, with
 * the manager it was called on. Messages live in the client's ChatStore; each change is told to
 * the manager's delegate helper, which reads it back through the freeze methods.
 */
public final class MessagesCore {
  private static final int NO_SUCH_ATTACHMENT = 1;
  private static final int WRITE_FAILED = 2;

  private MessagesCore() {
  }

  public static void setDelegateNative(Object manager, Object delegate) {
    ChatStore store = ChatStore.of(manager);
    synchronized (store) {
      store.messagesDelegate = delegate;
    }
  }

  /**
   * Null when a message frozen last time is gone; else the positions added and those updated
   * since the last freeze, each null when empty. The first freeze reports every message as added.
   */
  public static int[][] freezeAndDifference(Object manager, String conversationId) {
    ChatStore store = ChatStore.of(manager);
    synchronized (store) {
      ChatStore.Conv conv = store.conversations.get(conversationId);
      if (conv == null) {
        return null;
      }
      Map<String, Integer> before = conv.freeze();
      List<Integer> added = new ArrayList<Integer>();
      List<Integer> updated = new ArrayList<Integer>();
      for (int i = 0; i < conv.messages.size(); i++) {
        ChatStore.Msg msg = conv.messages.get(i);
        Integer revision = before == null ? null : before.remove(msg.id);
        if (revision == null) {
          added.add(i);
        } else if (revision != msg.revision) {
          updated.add(i);
        }
      }
      if (before != null && !before.isEmpty()) {
        return null;
      }
      return new int[][] {positions(added), positions(updated)};
    }
  }

  /** Freezes just these messages; false when a full difference is needed (never frozen, gone or new ones). */
  public static boolean freezeAndUpdate(Object manager, String conversationId, String[] messageIds) {
    ChatStore store = ChatStore.of(manager);
    synchronized (store) {
      ChatStore.Conv conv = store.conversations.get(conversationId);
      if (conv == null || conv.frozen == null) {
        return false;
      }
      for (String id : conv.frozen.keySet()) {
        if (conv.indexOf(id) < 0) {
          return false;
        }
      }
      for (String id : messageIds) {
        if (conv.indexOf(id) >= 0 && !conv.frozen.containsKey(id)) {
          return false;
        }
      }
      for (String id : messageIds) {
        ChatStore.Msg msg = conv.find(id);
        if (msg != null) {
          conv.frozen.put(id, msg.revision);
        }
      }
      return true;
    }
  }

  /** Moves the frozen entry of a sent message to its new id; false when neither id was frozen. */
  public static boolean freezeAndUpdateId(Object manager, String conversationId, String newId, String oldId) {
    ChatStore store = ChatStore.of(manager);
    synchronized (store) {
      ChatStore.Conv conv = store.conversations.get(conversationId);
      if (conv == null || conv.frozen == null) {
        return false;
      }
      Integer revision = conv.frozen.remove(oldId);
      if (revision != null) {
        conv.frozen.put(newId, revision);
      }
      return revision != null || conv.frozen.containsKey(newId);
    }
  }

  public static Message getMessageAtNative1(Object manager, String conversationId, int index) {
    Message[] range = getMessageRangeNative1(manager, conversationId, index, 1);
    return range.length == 0 ? null : range[0];
  }

  public static Message[] getMessageRangeNative1(Object manager, String conversationId, int startIndex, int messagesRequested) {
    ChatStore store = ChatStore.of(manager);
    synchronized (store) {
      ChatStore.Conv conv = store.conversations.get(conversationId);
      if (conv == null || startIndex < 0 || startIndex >= conv.messages.size() || messagesRequested <= 0) {
        return new Message[0];
      }
      int end = Math.min(conv.messages.size(), startIndex + messagesRequested);
      return conv.messages.subList(startIndex, end).toArray(new Message[0]);
    }
  }

  public static Message getMessageAtNative2(Object manager, String conversationId, String messageId) {
    return getMessageAtNative1(manager, conversationId, getMessagePosition(manager, conversationId, messageId));
  }

  /** From the given message on, that one included. */
  public static Message[] getMessageRangeNative2(Object manager, String conversationId, String startMessageId, int messagesRequested) {
    return getMessageRangeNative1(manager, conversationId, getMessagePosition(manager, conversationId, startMessageId), messagesRequested);
  }

  public static int getMessagePosition(Object manager, String conversationId, String messageId) {
    ChatStore store = ChatStore.of(manager);
    synchronized (store) {
      ChatStore.Conv conv = store.conversations.get(conversationId);
      return conv == null ? -1 : conv.indexOf(messageId);
    }
  }

  public static Message getLastMessage(Object manager, String conversationId) {
    return getMessageAtNative1(manager, conversationId, getMessagesCount(manager, conversationId) - 1);
  }

  /** The last message before the conversation's read mark (markRead); null when none is read. */
  public static Message getLastReadMessage(Object manager, String conversationId) {
    ChatStore store = ChatStore.of(manager);
    synchronized (store) {
      ChatStore.Conv conv = store.conversations.get(conversationId);
      int read = conv == null ? 0 : Math.min(conv.read, conv.messages.size());
      return read == 0 ? null : conv.messages.get(read - 1);
    }
  }

  public static int getMessagesCount(Object manager, String conversationId) {
    ChatStore store = ChatStore.of(manager);
    synchronized (store) {
      ChatStore.Conv conv = store.conversations.get(conversationId);
      return conv == null ? 0 : conv.messages.size();
    }
  }

  public static void toggleMessageFlag(Object manager, String text, String messageId) {
    ChatStore store = ChatStore.of(manager);
    synchronized (store) {
      ChatStore.Conv conv = store.conversationOf(messageId);
      if (conv != null) {
        ChatStore.Msg msg = conv.find(messageId);
        if (!msg.flags.remove(text)) {
          msg.flags.add(text);
        }
        store.changed(conv, msg);
      }
    }
  }

  public static Message getRealTimeMessage(Object manager, String conversationId, String messageId) {
    return getMessageAtNative2(manager, conversationId, messageId);
  }

  /** A conversation the core does not know is refused: nothing is sent. */
  public static void postMessageToConversation(Object manager, String conversationId, String message, SendFile[] files, Object handler) {
    ChatStore store = ChatStore.of(manager);
    synchronized (store) {
      ChatStore.Conv conv = store.conversations.get(conversationId);
      if (conv != null) {
        post(store, conv, message, files);
      }
    }
  }

  public static void postMessageToEmail(Object manager, String emailAddress, String message, SendFile[] files, Object handler) {
    ChatStore store = ChatStore.of(manager);
    synchronized (store) {
      post(store, direct(store, emailAddress, emailAddress, UUID.randomUUID().toString()), message, files);
    }
  }

  public static void postMessageToPerson(Object manager, String personId, String message, SendFile[] files, Object handler) {
    ChatStore store = ChatStore.of(manager);
    synchronized (store) {
      post(store, direct(store, personId, null, UUID.randomUUID().toString()), message, files);
    }
  }

  /** Sends a message again that went out while offline, with the text given. */
  public static void retrySendMessage(Object manager, String message, String messageId) {
    ChatStore store = ChatStore.of(manager);
    synchronized (store) {
      ChatStore.Conv conv = store.conversationOf(messageId);
      ChatStore.Msg msg = conv == null ? null : conv.find(messageId);
      if (msg != null && msg.pending) {
        msg.text = message;
        store.changed(conv, msg);
        store.send(conv, msg);
      }
    }
  }

  public static void deleteMessage(Object manager, String messageId) {
    ChatStore store = ChatStore.of(manager);
    synchronized (store) {
      ChatStore.Conv conv = store.conversationOf(messageId);
      if (conv != null) {
        conv.messages.remove(conv.indexOf(messageId));
        ChatStore.call(store.messagesDelegate, "onMessagesChanged", conv.id, new String[] {messageId});
      }
    }
  }

  /**
   * Writes the attachment to the destination. A SendFile shows the core no content, so the file
   * the stand-in writes is empty.
   */
  public static void downloadAttachment(Object manager, String conversationId, String messageId, int attachmentIndex, String destinationPath) {
    ChatStore store = ChatStore.of(manager);
    synchronized (store) {
      ChatStore.Conv conv = store.conversations.get(conversationId);
      ChatStore.Msg msg = conv == null ? null : conv.find(messageId);
      Object helper = store.messagesDelegate;
      if (msg == null || attachmentIndex < 0 || attachmentIndex >= msg.files.size()) {
        ChatStore.call(helper, "onDownloadFailed", conversationId, messageId, attachmentIndex, NO_SUCH_ATTACHMENT);
        return;
      }
      ChatStore.call(helper, "onDownloadProgress", conversationId, messageId, attachmentIndex, 0);
      try {
        new FileOutputStream(destinationPath).close();
      } catch (IOException e) {
        ChatStore.call(helper, "onDownloadFailed", conversationId, messageId, attachmentIndex, WRITE_FAILED);
        return;
      }
      ChatStore.call(helper, "onDownloadProgress", conversationId, messageId, attachmentIndex, 100);
      ChatStore.call(helper, "onDownloadComplete", conversationId, messageId, attachmentIndex, destinationPath);
    }
  }

  /** A new message has a local id until it is sent; its files are uploaded first. */
  private static void post(ChatStore store, ChatStore.Conv conv, String text, SendFile[] files) {
    ChatStore.Msg msg = new ChatStore.Msg("local-" + UUID.randomUUID(), store.self, text, System.currentTimeMillis(), files);
    msg.pending = true;
    store.add(conv, msg);
    for (int i = 0; i < msg.files.size(); i++) {
      ChatStore.call(store.messagesDelegate, "onUploadProgress", conv.id, msg.id, i, 100);
    }
    store.send(conv, msg);
  }

  /** The one-to-one conversation with a person (by id or email), started under the new id when there is none. */
  static ChatStore.Conv direct(ChatStore store, String personId, String email, String newId) {
    ChatStore.Person known = store.person(personId);
    String id = known != null ? known.id : personId;
    for (ChatStore.Conv conv : store.conversations.values()) {
      if (conv.oneToOne && conv.contacts.size() == 2 && id.equals(conv.contacts.get(1).getContactId())) {
        return conv;
      }
    }
    ChatStore.Conv conv = store.conversation(newId, true);
    conv.contact(id, known != null ? known.email : email, known != null ? known.name : null);
    return conv;
  }

  private static int[] positions(List<Integer> list) {
    if (list.isEmpty()) {
      return null;
    }
    int[] positions = new int[list.size()];
    for (int i = 0; i < positions.length; i++) {
      positions[i] = list.get(i);
    }
    return positions;
  }
}
