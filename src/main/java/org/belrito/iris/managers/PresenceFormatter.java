/*
 * Caches presence records by user id and refreshes them through a Retrofit call to the server's
 * presence endpoint. fetchPresence returns what the cache already has at once. On each call it
 * builds a Retrofit client from the stored server address and the shared OkHttp client, and when
 * the answer arrives it stores the users in the cache before passing the response on to the
 * caller's callback. The cache is guarded by the instance lock.
 */
package org.belrito.iris.managers;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.google.android.gms.common.api.GoogleApiClient;

import org.belrito.iris.datamodel.db.Contact2;

import org.belrito.iris.http.ApiClient;
import org.belrito.iris.http.UmsService;
import org.belrito.iris.util.Preferences;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

/** Presence of contacts and the Google API client used for location presence. */
public class PresenceFormatter {

    private static PresenceFormatter instance;

    private GoogleApiClient googleApiClient;
    private final Map<String, PresenceBean> presence = new HashMap<>();

    /** The presence service of the server. */
    interface PresenceService {
        /**
         * Sends GET presence?ids=a,b,c relative to the server base address.
         */
        @GET("presence")
        Call<PresenceInfoResponse> getPresence(@Query("ids") String ids);
    }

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
        // A later entry for an id replaces the earlier one; ids not in the answer keep their old
        // presence.
        for (PresenceBean user : users) {
            presence.put(user.getId(), user);
        }
    }

    public PresenceBean buildPresence(Contact2 contact, Object source) {
        // The result depends on the contact's jid alone.
        return getPresence(contact.getJid());
    }

    /**
     * Returns the presence already known for the ids and asks the server for the current one, which the
     * callback receives (on the main thread). Without a server address nothing is asked.
     */
    public Collection<PresenceBean> fetchPresence(List<String> ids, final Callback<PresenceInfoResponse> callback) {
        List<PresenceBean> known = new ArrayList<>();
        // Ids with no cached entry are left out, so the result can be shorter than ids, or empty.
        for (String id : ids) {
            if (getPresence(id) != null) {
                known.add(getPresence(id));
            }
        }
        // Read on each call, so a changed server address takes effect on the next fetch; with no
        // address the callback is never called.
        String server = Preferences.getString(ApiClient.KEY_SERVER, null);
        if (server != null) {
            // The custom converter is the only one added, so every response body on this client
            // goes through PresenceInfoResponse.fromJson.
            Retrofit retrofit = new Retrofit.Builder().baseUrl(server).client(ApiClient.getInstance().getHttpClient()).addConverterFactory(new PresenceConverter()).build();
            // Ids are joined with commas: [a, b] sends ids=a,b, and an empty list sends an empty
            // ids value.
            retrofit.create(PresenceService.class).getPresence(android.text.TextUtils.join(",", ids))
                    .enqueue(new Callback<PresenceInfoResponse>() {
                        @Override
                        public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                            // A response with no body, such as an error status, leaves the cache
                            // untouched, but the callback still gets onResponse.
                            if (response.body() != null) {
                                update(response.body().getUsers());
                            }
                            callback.onResponse(call, response);
                        }

                        @Override
                        public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
                            callback.onFailure(call, t);
                        }
                    });
        }
        // Returned before the server answers, so it never includes the presence fetched here.
        return known;
    }

    /** Reads the server's presence answer: {"users":[{"id":..,"status":..}]}. */
    private static class PresenceConverter extends Converter.Factory {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            // The same converter is returned whatever the requested type.
            return body -> PresenceInfoResponse.fromJson(UmsService.json(body));
        }
    }

    public synchronized void reset() {
        googleApiClient = null;
        presence.clear();
    }
}
