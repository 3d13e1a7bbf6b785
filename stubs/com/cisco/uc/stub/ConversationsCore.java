// Stand-in for the chat engine's native core, which cannot be had (with stubs/native/sparkcore.c): see the class comment.
package com.cisco.uc.stub;

import com.cisco.uc.Contact;
import com.cisco.uc.Conversation;
import com.cisco.uc.ConversationManager;

import java.util.UUID;

/**
 * Stand-in for the chat engine's native core, which cannot be had: stubs/native/sparkcore.c hands
 * every native method of com.cisco.uc.impl.ConversationManagerImpl to the same-named method here,
 * with the manager it was called on. The conversations live in the client's ChatStore: a
 * conversation is read up to where the user last marked it, and its participants are the store's
 * people. A hidden conversation is left out of the list but still known by id.
 */
public final class ConversationsCore {
  private static final int NO_GROUP_CONVERSATION = 1;
  private static final int NO_SUCH_PERSON = 2;

  private ConversationsCore() {
  }

  public static Conversation[] getConversations(Object manager) {
    ChatStore store = ChatStore.of(manager);
    synchronized (store) {
      java.util.List<Conversation> shown = new java.util.ArrayList<Conversation>();
      for (ChatStore.Conv conv : store.conversations.values()) {
        if (!conv.hidden) {
          shown.add(conv);
        }
      }
      return shown.toArray(new Conversation[0]);
    }
  }

  public static Conversation getConversation(Object manager, String conversationId) {
    ChatStore store = ChatStore.of(manager);
    synchronized (store) {
      return conversationId == null ? null : store.conversations.get(conversationId);
    }
  }

  public static int getUnreadCount(Object manager, String conversationId) {
    ChatStore store = ChatStore.of(manager);
    synchronized (store) {
      ChatStore.Conv conv = store.conversations.get(conversationId);
      int unread = 0;
      for (int i = conv == null ? 0 : conv.read; conv != null && i < conv.messages.size(); i++) {
        unread += conv.messages.get(i).contact == store.self ? 0 : 1;
      }
      return unread;
    }
  }

  public static void markRead(Object manager, String conversationId) {
    ChatStore store = ChatStore.of(manager);
    synchronized (store) {
      ChatStore.Conv conv = store.conversations.get(conversationId);
      if (conv != null) {
        conv.read = conv.messages.size();
      }
    }
  }

  public static int getNotificationState(Object manager, String conversationId) {
    ChatStore store = ChatStore.of(manager);
    synchronized (store) {
      ChatStore.Conv conv = store.conversations.get(conversationId);
      return conv == null ? 0 : conv.notificationState;
    }
  }

  /** Only group conversations take more people, and only people the core knows, who keep their name and email. */
  public static void addParticipant(Object manager, String conversationId, String participant, Object callback) {
    ChatStore store = ChatStore.of(manager);
    boolean group;
    boolean known;
    synchronized (store) {
      ChatStore.Conv conv = store.conversations.get(conversationId);
      group = conv != null && !conv.oneToOne;
      known = knows(store, participant);
      if (group && known) {
        store.join(conv, participant);
      }
    }
    ((ConversationManager.GenericCallbackWithError) callback).onCompleted(group && known,
      !group ? NO_GROUP_CONVERSATION : known ? 0 : NO_SUCH_PERSON,
      !group ? "No group conversation " + conversationId : known ? null : "No such person " + participant);
  }

  public static void inviteParticipant(Object manager, String conversationId, String participant, Object callback) {
    ChatStore store = ChatStore.of(manager);
    boolean invited;
    synchronized (store) {
      ChatStore.Conv conv = store.conversations.get(conversationId);
      invited = conv != null && conv.invited.add(participant);
    }
    ((ConversationManager.GenericCallback) callback).onCompleted(invited);
  }

  /** The user leaves: the conversation is gone from the user's list. */
  public static void leaveConversation(Object manager, String conversationId) {
    ChatStore store = ChatStore.of(manager);
    synchronized (store) {
      store.conversations.remove(conversationId);
    }
  }

  /**
   * A one-to-one conversation is the existing one with the person when there is one. A group takes
   * only the people the core knows, as addParticipant does.
   */
  public static void createConversation(Object manager, String title, String[] participants, boolean oneToOne, String conversationUrl, Object handler) {
    ChatStore store = ChatStore.of(manager);
    ChatStore.Conv conv;
    synchronized (store) {
      if (oneToOne) {
        conv = MessagesCore.direct(store, participants[0], participants[0], UUID.randomUUID().toString());
      } else {
        conv = store.conversation(conversationUrl != null ? conversationUrl.substring(conversationUrl.lastIndexOf('/') + 1) : UUID.randomUUID().toString(), false);
        conv.title = title;
        for (String participant : participants) {
          if (knows(store, participant)) {
            store.join(conv, participant);
          }
        }
      }
      conv.hidden = false;
    }
    ((ConversationManager.ConversationCreate) handler).onConversationCreated(conv);
  }

  public static void hideConversation(Object manager, String conversationId) {
    ChatStore store = ChatStore.of(manager);
    synchronized (store) {
      ChatStore.Conv conv = store.conversations.get(conversationId);
      if (conv != null) {
        conv.hidden = true;
      }
    }
  }

  public static boolean isHidden(Object manager, String conversationId) {
    ChatStore store = ChatStore.of(manager);
    synchronized (store) {
      ChatStore.Conv conv = store.conversations.get(conversationId);
      return conv != null && conv.hidden;
    }
  }

  /** A person the core knows, by id or email: one with a name, not only an address it was sent to. */
  private static boolean knows(ChatStore store, String participant) {
    ChatStore.Person person = store.person(participant);
    return person != null && person.name != null;
  }

  static Contact contact(ChatStore store, String idOrEmail) {
    synchronized (store) {
      return store.person(idOrEmail);
    }
  }
}
