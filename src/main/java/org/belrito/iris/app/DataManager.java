/*
 * Keeps saved messages in an in-memory list in save order and searches it under the instance lock;
 * nothing here writes them to storage. Contact lookups go to the Android contacts provider: an
 * email address is matched to a contact id, and that contact's first phone number is read.
 * getRoomMessages builds a one-entry list for a room instead of reading the saved messages.
 */
package org.belrito.iris.app;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.ContactPhone;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Looks up stored messages, and contacts and phone numbers in the device's contacts. Messages are kept in
 * memory as they are saved.
 */
public class DataManager {

    private final List<MessageBean> messages = new ArrayList<>();

    public synchronized void saveMessage(MessageBean message) {
        messages.add(message);
    }

    /** The device contact whose email address is the id, its phone number as its one phone entry; null when none. */
    public Contact findContact(String id) {
        String number = findPhoneNumber(id);
        return number != null ? new Contact(Collections.singletonList(new ContactPhone(1, number, null))) : null;
    }

    public synchronized MessageBean findMessage(String id) {
        for (MessageBean message : messages) {
            // The id must not be null; the earliest saved message with that id wins.
            if (id.equals(message.getId())) {
                return message;
            }
        }
        return null;
    }

    /** The newest messages (at most count) of the conversation, of the given type when one is given. */
    public synchronized ArrayList<MessageBean> findMessages(String recipientId, int count, String type) {
        ArrayList<MessageBean> found = new ArrayList<>();
        // Walks from the end so the newest come first, and stops once count are found. With count
        // 2 over matching m1, m2, m3, the result is [m3, m2]; count 0 gives an empty list.
        for (int i = messages.size() - 1; i >= 0 && found.size() < count; i--) {
            MessageBean message = messages.get(i);
            if (recipientId.equals(message.getWindowId())
                    && (TextUtils.isEmpty(type) || type.equalsIgnoreCase(message.getType()))) {
                found.add(message);
            }
        }
        return found;
    }

    /** The room's window: with no stored messages yet, the room itself, to open its chat with. */
    public ArrayList<MessageBean> getRoomMessages(String roomId, String roomName, int count) {
        ArrayList<MessageBean> messages = new ArrayList<>();
        // A count of 0 or less gives an empty list; any positive count gives exactly one entry.
        if (count > 0) {
            messages.add(new MessageBean(roomId, roomId, "groupchat", roomId, null, null, null, roomName,
                    0, false, roomName, null, 0L, 0L));
        }
        return messages;
    }

    /** The phone number of the device contact whose email address is the id, or null. */
    public String findPhoneNumber(String id) {
        ContentResolver resolver = AppUtils.getAppContext().getContentResolver();
        try (Cursor emails = resolver.query(Email.CONTENT_URI, new String[]{Email.CONTACT_ID},
                Email.ADDRESS + " = ?", new String[]{id}, null)) {
            if (emails == null || !emails.moveToFirst()) {
                return null;
            }
            try (Cursor phones = resolver.query(Phone.CONTENT_URI, new String[]{Phone.NUMBER},
                    Phone.CONTACT_ID + " = ?", new String[]{emails.getString(0)}, null)) {
                // A null cursor or no phone rows gives null; when the contact has several numbers,
                // the provider's first row is taken.
                return phones != null && phones.moveToFirst() ? phones.getString(0) : null;
            }
        }
    }
}
