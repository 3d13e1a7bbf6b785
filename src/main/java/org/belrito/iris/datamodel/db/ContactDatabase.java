package org.belrito.iris.datamodel.db;

/** The stored contacts, found by jid or user id. */
public class ContactDatabase {
    /** No contacts are stored yet: the contact store comes with a later issue. */
    public Contact2 findContact(String id) {
        return null;
    }
}
