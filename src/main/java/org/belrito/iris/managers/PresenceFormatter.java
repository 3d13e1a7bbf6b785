package org.belrito.iris.managers;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.google.android.gms.common.api.GoogleApiClient;

import org.belrito.iris.datamodel.db.Contact2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import retrofit2.Callback;

/** Presence of contacts and the Google API client used for location presence. */
public class PresenceFormatter {

    private static PresenceFormatter instance;

    private GoogleApiClient googleApiClient;

    public static synchronized PresenceFormatter getInstance() {
        if (instance == null) {
            instance = new PresenceFormatter();
        }
        return instance;
    }

    public void setGoogleApiClient(GoogleApiClient googleApiClient) {
        this.googleApiClient = googleApiClient;
    }

    /** Presence comes from the presence server of a later issue: none known yet. */
    public PresenceBean getPresence(String id) {
        return null;
    }

    public PresenceBean buildPresence(Contact2 contact, Object source) {
        return getPresence(contact.getJid());
    }

    /** Presence comes from the presence server of a later issue: none known yet, no request sent. */
    public Collection<PresenceBean> fetchPresence(List<String> ids, Callback<PresenceInfoResponse> callback) {
        return new ArrayList<>();
    }

    public void reset() {
        googleApiClient = null;
    }
}
