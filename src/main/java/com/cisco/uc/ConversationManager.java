package com.cisco.uc;

/**
 * The client's conversations.
 */
public interface ConversationManager {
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
