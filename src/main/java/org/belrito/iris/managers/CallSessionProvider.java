/*
 * Keeps three maps from id, jid and number to Contact2, plus the user's own, room and active
 * contacts; synchronized methods guard them with the instance lock and reset clears them together.
 * Number lookups check the cache first and otherwise ask the XSI directory with a blocking
 * request, caching a hit under the number asked for. searchContacts runs the same directory
 * request on an io thread and reports to a ContactsListener on the main thread. toContact and
 * createContactFromNumber build contacts without touching the maps.
 */
package org.belrito.iris.managers;

import com.belrito.android.logging.AppLogger;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.model.XsiContact;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.ContactPhone;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.listener.ContactsListener;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/** Contacts known to the calling session, cached by id, jid and number, and the user's own contacts. */
public class CallSessionProvider {

    private static CallSessionProvider instance;

    /**
     * addContact fills both the id map and the jid map, keyed by the jid; cacheContact fills only
     * the number map.
     */
    private final Map<String, Contact2> contactsById = new HashMap<>();
    private final Map<String, Contact2> contactsByJid = new HashMap<>();
    private final Map<String, Contact2> contactsByNumber = new HashMap<>();
    /**
     * Set together with myRoomContact by setRoomContacts and cleared by reset.
     */
    private XsiContact ownContact;
    private XsiContact myRoomContact;
    private XsiContact activeContact;
    private String currentContactId;

    public static synchronized CallSessionProvider getInstance() {
        if (instance == null) {
            instance = new CallSessionProvider();
        }
        return instance;
    }

    public synchronized Contact2 getContact(String id) {
        return contactsById.get(id);
    }

    public synchronized Contact2 getContactByJid(String jid) {
        return contactsByJid.get(jid);
    }

    public synchronized Contact2 getContactByNumber(String number) {
        return contactsByNumber.get(number);
    }

    /** A contact known by the number, else the directory's entry for it (then cached); null if none. */
    public Contact2 findContactByNumber(String number) {
        // Not synchronized: the lock is held only for the cache read and for the write, never
        // while the blocking request runs.
        Contact2 contact = getContactByNumber(number);
        if (contact == null) {
            // Blocks on the network, so this method must not run on the main thread.
            contact = lookUpDirectory("number", number);
            if (contact != null) {
                // Cached under the number asked for, not under the entry's own numbers; a miss is
                // not cached, so the next call asks the directory again.
                cacheContact(contact, number);
            }
        }
        return contact;
    }

    /**
     * The directory's entry found by the query ("number" or "id"), with its numbers (work, mobile, extension)
     * and presence id (blocking); null when there is none or the lookup fails.
     */
    public Contact2 lookUpDirectory(String key, String value) {
        try {
            // A 404 or no server address gives null; an HTTP error or bad JSON is an IOException,
            // which is logged and also gives null.
            JSONObject entry = ApiClient.getInstance().xsi("GET", "xsi/directory", key, value);
            if (entry == null) {
                return null;
            }
            Contact2 contact = new Contact2();
            contact.setUserId(entry.optString("userId"));
            contact.setDisplayName(entry.optString("name"));
            // A null fallback keeps an absent presence id or number null instead of "", while
            // userId and name fall back to "".
            contact.setPresenceId(entry.optString("presenceId", null));
            contact.setPhoneNumbers(entry.optString("number", null), entry.optString("mobile", null),
                    entry.optString("extension", null));
            return contact;
        } catch (IOException e) {
            AppLogger.error("CallSessionProvider", "Directory lookup failed", e);
            return null;
        }
    }

    public synchronized void cacheContact(Contact2 contact, String number) {
        // A number seen again replaces the contact stored for it before.
        contactsByNumber.put(number, contact);
    }

    public Contact2 createContactFromNumber(String number) {
        Contact2 contact = new Contact2();
        // The number serves as both the id and the display name, and the contact is not cached.
        contact.setUserId(number);
        contact.setDisplayName(number);
        return contact;
    }

    /** Stores a directory contact under the jid it was searched for. */
    public synchronized void addContact(XsiContact xsiContact, String jid) {
        Contact2 contact = new Contact2();
        contact.setUserId(xsiContact.getUserId());
        contact.setDisplayName(xsiContact.getDisplayName());
        contact.setJid(jid);
        // The jid keys both maps, so getContact finds this contact by its jid, not by its user id.
        contactsByJid.put(jid, contact);
        contactsById.put(jid, contact);
    }

    /**
     * Searches the directory for the number on an io thread; the listener hears the entries found (none when
     * the directory lacks the number) on the main thread, with the number as the cookie, or the failure.
     */
    public void searchContacts(int type, String term, int scope, ContactsListener listener, boolean more, int start) {
        Single.fromCallable(() -> {
            ArrayList<XsiContact> found = new ArrayList<>();
            // Only the term is used, always as a number, so at most one entry comes back.
            JSONObject entry = ApiClient.getInstance().xsi("GET", "xsi/directory", "number", term);
            // A 404 gives an empty list, which is reported as a result, not as an error.
            if (entry != null) {
                XsiContact contact = new XsiContact();
                contact.setUserId(entry.optString("userId"));
                contact.setDisplayName(entry.optString("name"));
                contact.setPhoneNumber(entry.optString("number"));
                found.add(contact);
            }
            return found;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                found -> listener.onContactsFound(found, term),
                e -> {
                    // The cause is logged only; the listener gets a new XsiException that does not
                    // carry it.
                    AppLogger.error("CallSessionProvider", "Directory search failed", e);
                    listener.onError(new XsiException());
                });
    }

    public int getSearchScope() {
        return 0;
    }

    /** The directory contact as a local one: its phone number as its one phone entry. */
    public Contact toContact(XsiContact xsiContact) {
        List<ContactPhone> phones = new ArrayList<>();
        // A contact without a number gives a Contact with an empty phone list.
        if (xsiContact.getPhoneNumber() != null) {
            phones.add(new ContactPhone(1, xsiContact.getPhoneNumber(), null));
        }
        return new Contact(phones);
    }

    public XsiContact getOwnContact() {
        return ownContact;
    }

    public XsiContact getMyRoomContact() {
        return myRoomContact;
    }

    /** The user's own contact and the contact of their room, as the room server reports them. */
    public synchronized void setRoomContacts(XsiContact own, XsiContact myRoom) {
        // Both are replaced together, so passing null for one clears it.
        ownContact = own;
        myRoomContact = myRoom;
    }

    public XsiContact getActiveContact() {
        return activeContact;
    }

    public String getCurrentContactId() {
        return currentContactId;
    }

    /**
     * Clears every map and contact in one locked step, so a synchronized reader never sees part of
     * the old session.
     */
    public synchronized void reset() {
        contactsById.clear();
        contactsByJid.clear();
        contactsByNumber.clear();
        ownContact = null;
        myRoomContact = null;
        activeContact = null;
        currentContactId = null;
    }
}
