package org.belrito.iris.managers;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.google.android.gms.common.api.GoogleApiClient;

import org.belrito.iris.datamodel.db.Contact2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Callback;

/** Presence of contacts and the Google API client used for location presence. */
public class PresenceFormatter {

    private static PresenceFormatter instance;

    private GoogleApiClient googleApiClient;
    private final Map<String, PresenceBean> presence = new HashMap<>();

    public static synchronized PresenceFormatter getInstance() {
        if (instance == null) {
            instance = new PresenceFormatter();
        }
        return instance;
    }

    public void setGoogleApiClient(GoogleApiClient googleApiClient) {
        this.googleApiClient = googleApiClient;
    }

    /** The presence the server last reported for the user, null when none is known. */
    public synchronized PresenceBean getPresence(String id) {
        return presence.get(id);
    }

    /** Keeps the presence of the users in a server's answer. */
    public synchronized void update(List<PresenceBean> users) {
        for (PresenceBean user : users) {
            presence.put(user.getUserId(), user);
        }
    }

    public PresenceBean buildPresence(Contact2 contact, Object source) {
        return getPresence(contact.getJid());
    }

    /** Presence comes from the presence server of a later issue: none known yet, no request sent. */
    public Collection<PresenceBean> fetchPresence(List<String> ids, Callback<PresenceInfoResponse> callback) {
        return new ArrayList<>();
    }

    public synchronized void reset() {
        googleApiClient = null;
        presence.clear();
    }
}
