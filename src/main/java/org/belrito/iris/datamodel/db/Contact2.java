/*
 * Mutable record of a contact-list person: ids, names, chat address, three phone numbers and
 * presence fields. All of them are filled through setters after construction, and every field
 * starts null.
 */
package org.belrito.iris.datamodel.db;

/** A contact of the app's contact list. */
public class Contact2 {
    private String userId;
    private String displayName;
    private String nickname;
    private String jid;
    private String phoneNumber;
    private String mobile;
    private String extension;
    private String presenceId;
    private String status;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Returns null until setDisplayName has been called.
     */
    public String getDisplayName() {
        return displayName;
    }

    public String getNickname() {
        return nickname;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getMobile() {
        return mobile;
    }

    public String getExtension() {
        return extension;
    }

    /** The numbers of the directory entry: work (the phone number), mobile and extension. */
    public void setPhoneNumbers(String work, String mobile, String extension) {
        // The three numbers are always set together, so passing null for one clears it rather than
        // keeping the old value.
        this.phoneNumber = work;
        this.mobile = mobile;
        this.extension = extension;
    }

    public String getPresenceId() {
        return presenceId;
    }

    public void setPresenceId(String presenceId) {
        this.presenceId = presenceId;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
