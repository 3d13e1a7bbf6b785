/*
 * Receives the results of a directory search, whole, page by page or as updates, each with its
 * search's cookie, or the failure. CallSessionProvider.searchContacts uses only the whole result
 * and the error, with the searched number as the cookie.
 */
package org.belrito.iris.listener;

import com.belrito.android.xsilibrary.core.XsiSearchResponse;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.model.XsiContact;

import java.util.ArrayList;

/** Told of the results of a directory contact search. */
public interface ContactsListener {
    void onContactsFound(ArrayList<XsiContact> contacts, String cookie);

    void onContactsPage(ArrayList<XsiContact> contacts, String cookie, XsiSearchResponse searchResponse, int count);

    void onContactsUpdated(ArrayList<XsiContact> contacts, String cookie);

    void onError(XsiException e);
}
