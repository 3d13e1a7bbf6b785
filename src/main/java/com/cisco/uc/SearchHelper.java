package com.cisco.uc;

/**
 * A search over the client's conversations and messages.
 */
public interface SearchHelper {
}
