/*
 * Read-only view of a conversation: its id, people, whether it is one-to-one, its last readable
 * activity time and its title.
 */
package com.cisco.uc;

import java.util.Date;
import java.util.List;

/**
 * A one-to-one or group conversation.
 */
public interface Conversation {
  String getConversationId();

  List<Contact> getContactList();

  boolean getOneToOne();

  Date getLastReadableActivityDate();

  String getTitle();
}
