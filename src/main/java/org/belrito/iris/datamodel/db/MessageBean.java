/*
 * Serializable value object for one chat message or a conversation summary, built through a single
 * fourteen-argument constructor. Everything is final except the message view type, which a list
 * can change after construction to switch how the row is drawn.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;

/**
 * A chat message, or a conversation shown by its last message: ids, addresses, body, how it is
 * shown (view type) and when it was sent.
 */
public class MessageBean implements Serializable {
    private final String id;
    private final String windowId;
    private final String type;
    private final String to;
    private final String from;
    private final String localUser;
    private final String body;
    private final String windowName;
    /**
     * The only mutable field, so changing how a row is drawn never needs a new bean.
     */
    private int messageViewType;
    private final boolean sender;
    private final String subject;
    private final String thread;
    private final long createdTs;
    private final long timeStamp;

    /**
     * Arguments go straight into the fields in the order listed; two Strings swapped in a call
     * still compile, so the order matters, for example to before from.
     */
    public MessageBean(String id, String windowId, String type, String to, String from, String localUser,
                       String body, String windowName, int messageViewType, boolean sender, String subject,
                       String thread, long createdTs, long timeStamp) {
        this.id = id;
        this.windowId = windowId;
        this.type = type;
        this.to = to;
        this.from = from;
        this.localUser = localUser;
        this.body = body;
        this.windowName = windowName;
        this.messageViewType = messageViewType;
        this.sender = sender;
        this.subject = subject;
        this.thread = thread;
        this.createdTs = createdTs;
        this.timeStamp = timeStamp;
    }

    public String getId() {
        return id;
    }

    public String getWindowId() {
        return windowId;
    }

    public String getType() {
        return type;
    }

    public String getTo() {
        return to;
    }

    public String getFrom() {
        return from;
    }

    public String getBody() {
        return body;
    }

    public String getWindowName() {
        return windowName;
    }

    public int getMessageViewType() {
        return messageViewType;
    }

    public void setMessageViewType(int messageViewType) {
        this.messageViewType = messageViewType;
    }

    /**
     * True for a message the user sent.
     */
    public boolean isSender() {
        return sender;
    }

    /**
     * createdTs and timeStamp are returned exactly as given; nothing here relates or compares
     * them.
     */
    public long getCreatedTs() {
        return createdTs;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
