/*
 * A hit names an item by id and carries a second id tied to it.
 */
package com.cisco.uc;

/**
 * One search hit: the id of the item found and a second, related id.
 */
public interface SearchResult {
  String getItemId();

  String getSecondaryId();
}
