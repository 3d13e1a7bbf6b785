/*
 * Implements ConversationManager entirely with native methods, so every call goes to the native
 * core; the only Java state is a long field the Java code of this class never reads or sets.
 */
package com.cisco.uc.impl;

import com.cisco.uc.Conversation;
import com.cisco.uc.ConversationManager;

/**
 * Java face of the native conversation manager; the native core creates it with the default
 * constructor.
 */
class ConversationManagerImpl implements ConversationManager {
  /**
   * Renaming or retyping it would break any native code that looks the field up by name.
   */
  private long m_handle;

  //--------------------------------------------------------------------------
  // Native Methods:
  @Override
  public native Conversation[] getConversations();

  @Override
  public native Conversation getConversation(String conversationId);

  @Override
  public native int getUnreadCount(String conversationId);

  @Override
  public native void markRead(String conversationId);

  @Override
  public native int getNotificationState(String conversationId);

  /**
   * The outcome arrives through the callback's onCompleted with success, error code and error
   * text.
   */
  @Override
  public native void addParticipant(String conversationId, String participant, GenericCallbackWithError callback);

  @Override
  public native void inviteParticipant(String conversationId, String participant, GenericCallback callback);

  @Override
  public native void leaveConversation(String conversationId);

  /**
   * The native side receives the handler and reports the created conversation through
   * onConversationCreated.
   */
  @Override
  public native void createConversation(String title, String[] participants, boolean oneToOne, String conversationUrl, ConversationCreate handler);

  @Override
  public native void hideConversation(String conversationId);

  @Override
  public native boolean isHidden(String conversationId);
}
