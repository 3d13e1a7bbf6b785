/*
 * A phone-book contact holding its list of phone entries; the no-argument constructor leaves the
 * list null.
 */
package org.belrito.iris.datamodel.db;

import java.util.List;

/** A contact of the phone's contacts, with its phone entries. */
public class Contact {
    private List<ContactPhone> phones;

    public Contact() {
    }

    public Contact(List<ContactPhone> phones) {
        this.phones = phones;
    }

    public List<ContactPhone> getPhones() {
        return phones;
    }
}
