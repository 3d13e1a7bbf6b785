/*
 * Signals from the conversation data to its screens; each one carries only what changed, such as a
 * keyword with its hits or the new unread count.
 */
package org.belrito.iris.listener;

import org.belrito.iris.datamodel.db.MessageBean;

import java.util.ArrayList;

/** Told of changes to the conversation list, search results and the unread count. */
public interface ConversationListener {
    void onConversationsChanged();

    void onSearchResults(String keyword, ArrayList<MessageBean> results);

    void onUnreadChanged(int count);

    void onDataRefreshed();
}
