/*
 * Read-only view of a person: an id, an email address and a display name.
 */
package com.cisco.uc;

/**
 * A person taking part in conversations.
 */
public interface Contact {
  String getContactId();

  String getEmail();

  String getDisplayName();
}
