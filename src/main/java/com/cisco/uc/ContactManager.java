package com.cisco.uc;

/**
 * The client's contacts.
 */
public interface ContactManager {
}
