/*
 * Singleton list of unread MessageBean objects; its size is the unread count. setMessages replaces
 * the whole list and reset empties it. Every method locks the instance, and getMessages returns a
 * copy, so callers cannot change the held list.
 */
package org.belrito.iris.managers;

import org.belrito.iris.datamodel.db.MessageBean;

import java.util.ArrayList;
import java.util.List;

/** The unread messages and their count. */
public class MessageCounter {

    private static MessageCounter instance;

    private final List<MessageBean> messages = new ArrayList<>();

    public static synchronized MessageCounter getInstance() {
        if (instance == null) {
            instance = new MessageCounter();
        }
        return instance;
    }

    public synchronized int getCount() {
        return messages.size();
    }

    public synchronized List<MessageBean> getMessages() {
        return new ArrayList<>(messages);
    }

    /** The last messages of the unread conversations, as the chat last listed them. */
    public synchronized void setMessages(List<MessageBean> unread) {
        // The list is replaced, not merged, so an empty list sets the count to 0. A null list
        // throws from addAll after the old messages have already been cleared.
        messages.clear();
        messages.addAll(unread);
    }

    public synchronized void reset() {
        messages.clear();
    }
}
