/*
 * Fits the directory fragment to the toolbar search. A submitted query filters the entries already
 * loaded. Each text change starts a new directory refresh instead.
 */
package org.belrito.iris.fragments;

import org.belrito.iris.directory.DirectoryFragment;

/** The contact list with search: the directory entries that match the query typed in the toolbar search. */
public class ContactListFragment extends DirectoryFragment {
    public static final String TAG = "ContactListFragment";

    /** Filters the entries shown by the query at once. */
    public void applySearch(String query) {
        filter(query);
    }

    /** Asks the server for the directory again as the text changes; its answer is shown filtered by the query. */
    public void onSearchTextChanged(String text) {
        // The text passed in is not used here.
        onRefresh();
    }
}
