package org.belrito.iris.datamodel.db;

/** A contact of the app's contact list. */
public class Contact2 {
    private String userId;
    private String displayName;
    private String nickname;
    private String jid;
    private String phoneNumber;
    private String presenceId;
    private String status;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getNickname() {
        return nickname;
    }

    public String getJid() {
        return jid;
    }

    public String getPhoneNumber() {
        return phoneNumber;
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
