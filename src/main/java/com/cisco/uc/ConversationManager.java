package com.cisco.uc;

/**
 * The client's conversations.
 */
public interface ConversationManager {
  Conversation[] getConversations();

  Conversation getConversation(String conversationId);

  /** The messages of others after the user last read the conversation. */
  int getUnreadCount(String conversationId);

  void markRead(String conversationId);

  /** How the conversation alerts: 1 for every message (a new conversation's setting), 2 and 3 for mentions. */
  int getNotificationState(String conversationId);

  void addParticipant(String conversationId, String participant, GenericCallbackWithError callback);

  void inviteParticipant(String conversationId, String participant, GenericCallback callback);

  void leaveConversation(String conversationId);

  /**
   * Handed to the calls that create a conversation.
   */
  interface ConversationCreate {
  }

  interface GenericCallback {
    void onCompleted(boolean value);
  }

  interface GenericCallbackWithError {
    void onCompleted(boolean success, int errorCode, String error);
  }
}
