/*
 * Runs one keyword search across conversations and messages and hands the hits, with the keyword,
 * to a delegate.
 */
package com.cisco.uc;

/**
 * A search over the client's conversations and messages.
 */
public interface SearchHelper {
  /** Searches the conversations (their titles and people) and the messages for the keyword; the delegate hears the hits. */
  void search(String keyword, SearchDelegate delegate);

  /**
   * Told of a search's hits, on the main looper.
   */
  interface SearchDelegate {
    /**
     * The keyword comes back with the results, so a caller can tell which search they answer.
     */
    void onSearchResults(String keyword, SearchResult[] results);
  }
}
