package org.belrito.iris.app;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;

import java.util.ArrayList;

/**
 * Looks up stored contacts and messages. The store is filled by the message and contact sync of a
 * later issue; until then nothing is found.
 */
public class DataManager {

    public Contact findContact(String id) {
        return null;
    }

    public MessageBean findMessage(String id) {
        return null;
    }

    public ArrayList<MessageBean> findMessages(String recipientId, int count, String type) {
        return new ArrayList<>();
    }

    /** The room's window: with no stored messages yet, the room itself, to open its chat with. */
    public ArrayList<MessageBean> getRoomMessages(String roomId, String roomName, int count) {
        ArrayList<MessageBean> messages = new ArrayList<>();
        if (count > 0) {
            messages.add(new MessageBean(roomId, roomId, "groupchat", roomId, null, null, null, roomName,
                    0, false, roomName, null, 0L, 0L));
        }
        return messages;
    }

    public String findPhoneNumber(String id) {
        return null;
    }
}
