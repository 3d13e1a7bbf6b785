/*
 * Resolves a contact from a single id by trying it first as a jid, then as a user id, and finally
 * as an "id" query against the directory, all through the shared call session provider.
 */
package org.belrito.iris.datamodel.db;

import org.belrito.iris.managers.CallSessionProvider;

/** The stored contacts (those the directory lookups keep), found by jid or user id, else looked up in the directory. */
public class ContactDatabase {
    public Contact2 findContact(String id) {
        Contact2 contact = CallSessionProvider.getInstance().getContactByJid(id);
        if (contact == null) {
            contact = CallSessionProvider.getInstance().getContact(id);
        }
        return contact != null ? contact : CallSessionProvider.getInstance().lookUpDirectory("id", id);
    }
}
