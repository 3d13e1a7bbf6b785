/*
 * Read-only view of one message: its id, sender contact, text and a numeric type.
 */
package com.cisco.uc;

/**
 * One message of a conversation.
 */
public interface Message {
  String getMessageId();

  Contact getContact();

  String getMessageText();

  int getType();
}
