/*
 * A contact list that shares the directory fragment's tag and refreshes the directory whenever the
 * search field gains focus.
 */
package org.belrito.iris.fragments;

import org.belrito.iris.directory.DirectoryFragment;

/** The directory screen of the side menu, a contact list the toolbar search filters. */
public class ContactsFragment3 extends ContactListFragment {
    /** The directory's tag, which the directory refresh finds. */
    public static final String TAG = DirectoryFragment.TAG;

    /** The search field took the focus: the search runs on the directory fetched afresh. */
    public void onSearchFocusChanged(boolean hasFocus) {
        // Losing focus does nothing.
        if (hasFocus) {
            onRefresh();
        }
    }
}
