/*
 * One callback with the changed conversation, or null once no notification is pending.
 */
package org.belrito.iris.listeners;

import org.belrito.iris.datamodel.Conversation2;

/** The side menu's listener: told when a conversation notification changes (null when none is pending). */
public interface NavigationListener {
    void onConversationChanged(Conversation2 conversation);
}
