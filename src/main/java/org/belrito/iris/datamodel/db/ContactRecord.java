/*
 * Pairs a stored contact's jid with its phone number, both fixed at construction; only the jid has
 * a getter.
 */
package org.belrito.iris.datamodel.db;

/** A stored contact's chat address (jid) and phone number. */
public class ContactRecord {
    private final String jid;
    private final String phoneNumber;

    public ContactRecord(String jid, String phoneNumber) {
        this.jid = jid;
        this.phoneNumber = phoneNumber;
    }

    public String getJid() {
        return jid;
    }
}
