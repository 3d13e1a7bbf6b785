/*
 * Reads a conversation's messages by position or by id, sends messages to a conversation, an email
 * address or a person, and tells a delegate of arrivals, updates, sends and attachment transfers.
 * getMessageIndex turns an id into a position, and the delegate reports changes as positions, so
 * both ways of reading stay linked.
 */
package com.cisco.uc;

import android.os.Looper;

/**
 * The messages of each conversation: queries by position or id, sending, and change delegates.
 */
public interface MessagesManager {
  /**
   * The delegate is paired with the looper given here; enableDelegate is a separate call.
   */
  void setDelegate(MessagesManagerDelegate delegate, Looper looper);

  void enableDelegate();

  Message getMessageAt(String conversationId, int index);

  Message getMessageAt(String conversationId, String lastMessageId);

  /**
   * Two overloads: the start is either a position or a message id, followed by how many messages
   * are wanted.
   */
  Message[] getMessageRange(String conversationId, int startIndex, int messagesRequested);

  Message[] getMessageRange(String conversationId, String startMessageId, int messagesRequested);

  int getMessageIndex(String conversationId, String messageId);

  Message getLastMessage(String conversationId);

  Message getLastReadMessage(String conversationId);

  int getMessagesCount(String conversationId);

  void toggleMessageFlag(String text, String messageId);

  Message getRealTimeMessage(String conversationId, String messageId);

  /**
   * The three post methods differ only in the addressee, a conversation id, an email address or a
   * person id; each takes files and a SendMessageComplete handler.
   */
  void postMessageToConversation(String conversationId, String message, SendFile[] files, SendMessageComplete handler);

  void postMessageToEmail(String emailAddress, String message, SendFile[] files, SendMessageComplete handler);

  void postMessageToPerson(String personId, String message, SendFile[] files, SendMessageComplete handler);

  void retrySendMessage(String message, String messageId);

  int fetchMoreOldMessages(String conversationId);

  void deleteMessage(String messageId);

  void downloadAttachment(String conversationId, String messageId, int attachmentIndex, String destinationPath);

  /**
   * Told of changes to a conversation's messages, by position.
   */
  interface MessagesManagerDelegate {
    void onMessagesArrived(String conversationId, int[] positions);

    void onMessagesUpdated(String conversationId, int[] positions);

    /**
     * Carries both the new and the old id of the sent message, with its position.
     */
    void onMessageSent(String conversationId, int position, String newMessageId, String oldMessageId);

    void onAllMessagesInvalidated(String conversationId);

    /**
     * Progress is a percentage per attachment, named by message id and attachment index as in
     * downloadAttachment.
     */
    void onDownloadProgress(String conversationId, String messageId, int attachmentIndex, int progressPercent);

    void onUploadProgress(String conversationId, String messageId, int attachmentIndex, int progressPercent);

    void onDownloadComplete(String conversationId, String messageId, int attachmentIndex, String downloadFileName);

    void onDownloadFailed(String conversationId, String messageId, int attachmentIndex, int errorCode);
  }

  /**
   * Handed to the post methods with a message being sent.
   */
  interface SendMessageComplete {
  }
}
