/*
 * Immutable phone entry of a contact: a numeric type, an address and a room id; the no-argument
 * constructor leaves the type 0 and the strings null.
 */
package org.belrito.iris.datamodel.db;

/** A phone entry of a contact (type 3 = a meeting bridge). */
public class ContactPhone {
    private int type;
    private String address;
    private String roomId;

    public ContactPhone() {
    }

    public ContactPhone(int type, String address, String roomId) {
        this.type = type;
        this.address = address;
        this.roomId = roomId;
    }

    public int getType() {
        return type;
    }

    public String getAddress() {
        return address;
    }

    public String getRoomId() {
        return roomId;
    }
}
