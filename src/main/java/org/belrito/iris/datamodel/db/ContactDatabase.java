package org.belrito.iris.datamodel.db;

import org.belrito.iris.managers.CallSessionProvider;

/** The stored contacts (those the directory lookups keep), found by jid or user id. */
public class ContactDatabase {
    public Contact2 findContact(String id) {
        Contact2 contact = CallSessionProvider.getInstance().getContactByJid(id);
        return contact != null ? contact : CallSessionProvider.getInstance().getContact(id);
    }
}
