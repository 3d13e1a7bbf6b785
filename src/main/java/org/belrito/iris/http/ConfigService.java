/*
 * Wraps ApiClient.call on the "config" path in an Observable and maps the JSON answer onto
 * ConfigDetailsBean with Gson.
 */
package org.belrito.iris.http;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.google.gson.Gson;

import io.reactivex.Observable;

/** Fetches the configuration from the configuration server. */
public class ConfigService {

    /**
     * Created on the first getInstance.
     */
    private static ConfigService instance;

    public static synchronized ConfigService getInstance() {
        if (instance == null) {
            instance = new ConfigService();
        }
        return instance;
    }

    /** The signed-in user's configuration (side menu, landing page, features); blocks when subscribed. */
    public Observable<ConfigDetailsBean> fetchConfigDetails() {
        // fromCallable runs the request on the subscribing thread, so it should be subscribed on a
        // background scheduler; an HttpError or a Gson parse error reaches onError.
        return Observable.fromCallable(() -> new Gson().fromJson(ApiClient.getInstance().call("config", null),
                ConfigDetailsBean.class));
    }
}
