package org.belrito.iris.app;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.AppUtils;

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

    public ArrayList<MessageBean> getRoomMessages(String roomId, String roomName, int count) {
        return new ArrayList<>();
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
                return phones != null && phones.moveToFirst() ? phones.getString(0) : null;
            }
        }
    }
}
