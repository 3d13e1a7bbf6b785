/*
 * Declares the UMS endpoints as Retrofit calls, which ApiClient enqueues. create binds them to a
 * base URL and to ApiClient's token-adding client, and posts callbacks to the main looper. A
 * hand-written converter handles only the two response types, each built from the body parsed as a
 * JSON object by json.
 */
package org.belrito.iris.http;

import android.os.Handler;
import android.os.Looper;

import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;

import org.json.JSONObject;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/** The UMS server's presence, message and data requests; answers are read from JSON, callbacks run on the main thread. */
public interface UmsService {

    /**
     * Answered with the presence of the user and the contacts, which PresenceCallback stores.
     */
    @GET("ums/presence")
    Call<PresenceInfoResponse> presence(@Query("user") String userId);

    /** Sets the user's presence status; the answer is the user's presence, as presence() gives it. */
    @POST("ums/presence")
    Call<PresenceInfoResponse> setPresence(@Query("status") String status);

    /** The server's data for the user: the presence of the user and the contacts. */
    @GET("ums/serverdata")
    Call<PresenceInfoResponse> data(@Query("user") String userId);

    /**
     * since is the last sync time; the answer carries the messages and the next sync time.
     */
    @GET("ums/messages/sync")
    Call<MessageResponse> messages(@Query("user") String userId, @Query("since") long since);

    /**
     * Called by ApiClient.umsService once per request; baseUrl must end in '/'.
     */
    static UmsService create(String baseUrl, OkHttpClient client) {
        // Callbacks of enqueued calls are posted through this handler, so they run on the main
        // thread and may update views.
        Handler main = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .callbackExecutor(main::post)
                .addConverterFactory(new Converter.Factory() {
                    @Override
                    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                            Retrofit retrofit) {
                        // Types are compared exactly, so a subclass or a generic type gets no
                        // converter here.
                        if (type == PresenceInfoResponse.class) {
                            return body -> PresenceInfoResponse.fromJson(json(body));
                        }
                        // Returning null lets Retrofit look for another factory; none is added, so
                        // a method with any other return type fails when it is first called.
                        return type == MessageResponse.class ? body -> MessageResponse.fromJson(json(body)) : null;
                    }
                })
                .build()
                .create(UmsService.class);
    }

    static JSONObject json(ResponseBody body) throws java.io.IOException {
        try {
            // Reads the whole body as text; malformed JSON becomes an IOException, which Retrofit
            // passes to onFailure.
            return new JSONObject(body.string());
        } catch (org.json.JSONException e) {
            throw new java.io.IOException(e);
        }
    }
}
