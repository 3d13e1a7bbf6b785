/*
 * Lists, reads and changes conversations by id: counts and clears unread messages, adds, invites
 * and leaves participants, creates, hides and checks hidden conversations, with the outcome of the
 * slower calls handed to the nested callback types.
 */
package com.cisco.uc;

/**
 * The client's conversations.
 */
public interface ConversationManager {
  Conversation[] getConversations();

  Conversation getConversation(String conversationId);

  /** The messages of others after the user last read the conversation. */
  int getUnreadCount(String conversationId);

  /**
   * Counterpart of getUnreadCount: marking read moves the point after which others' messages count
   * as unread.
   */
  void markRead(String conversationId);

  /** How the conversation alerts: 1 for every message (a new conversation's setting), 2 and 3 for mentions. */
  int getNotificationState(String conversationId);

  /**
   * Reports through GenericCallbackWithError, which carries an error code and text besides
   * success, while inviteParticipant reports only a boolean.
   */
  void addParticipant(String conversationId, String participant, GenericCallbackWithError callback);

  void inviteParticipant(String conversationId, String participant, GenericCallback callback);

  void leaveConversation(String conversationId);

  /**
   * Starts a conversation: one-to-one with the one participant (the one there is, if any), or a
   * group with the title and the participants (ids or emails). A group's address, when given, names
   * it as pushes name conversations (its last path segment). The handler hears the conversation.
   */
  void createConversation(String title, String[] participants, boolean oneToOne, String conversationUrl, ConversationCreate handler);

  /** Takes the conversation off the list until a message arrives in it; it stays known by id. */
  void hideConversation(String conversationId);

  /**
   * Answers for conversations hidden by hideConversation; it turns false again once a message
   * arrives in the conversation.
   */
  boolean isHidden(String conversationId);

  /**
   * Handed to the calls that create a conversation.
   */
  interface ConversationCreate {
    void onConversationCreated(Conversation conversation);
  }

  interface GenericCallback {
    void onCompleted(boolean value);
  }

  interface GenericCallbackWithError {
    /**
     * Besides success, the callback carries a numeric error code and an error text.
     */
    void onCompleted(boolean success, int errorCode, String error);
  }
}
