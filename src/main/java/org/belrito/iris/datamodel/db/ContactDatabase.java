package org.belrito.iris.datamodel.db;

import com.belrito.android.logging.AppLogger;

import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.CallSessionProvider;
import org.json.JSONObject;

import java.io.IOException;

/** The stored contacts (those the directory lookups keep), found by jid or user id, else looked up in the directory. */
public class ContactDatabase {
    public Contact2 findContact(String id) {
        Contact2 contact = CallSessionProvider.getInstance().getContactByJid(id);
        if (contact == null) {
            contact = CallSessionProvider.getInstance().getContact(id);
        }
        return contact != null ? contact : lookUp(id);
    }

    /** The directory's entry of the id with its numbers (blocking); null when there is none or the lookup fails. */
    private static Contact2 lookUp(String id) {
        try {
            JSONObject entry = ApiClient.getInstance().xsi("GET", "xsi/directory", "id", id);
            if (entry == null) {
                return null;
            }
            Contact2 contact = new Contact2();
            contact.setUserId(entry.optString("userId"));
            contact.setDisplayName(entry.optString("name"));
            contact.setPhoneNumbers(entry.optString("number", null), entry.optString("mobile", null),
                    entry.optString("extension", null));
            return contact;
        } catch (IOException e) {
            AppLogger.error("ContactDatabase", "Directory lookup failed for " + id, e);
            return null;
        }
    }
}
