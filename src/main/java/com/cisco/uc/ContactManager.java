package com.cisco.uc;

/**
 * The client's contacts.
 */
public interface ContactManager {
  /** The signed-in user. */
  Contact getSelf();

  /** A person known to the client, by id or email; null when unknown. */
  Contact getContact(String idOrEmail);
}
