/*
 * Holds a notification's conversation title and numeric type; both are set in the constructor and
 * have no setters, so they never change.
 */
package org.belrito.iris.datamodel;

/** A conversation a notification is about: its title and type (1012 and 1018 show an avatar). */
public class Conversation2 extends NotificationItem {
    private String title;
    private int type;

    public Conversation2(String title, int type) {
        this.title = title;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }
}
