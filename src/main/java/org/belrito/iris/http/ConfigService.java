package org.belrito.iris.http;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;

import io.reactivex.Observable;

/** Fetches the configuration from the configuration server. */
public class ConfigService {

    private static ConfigService instance;

    public static synchronized ConfigService getInstance() {
        if (instance == null) {
            instance = new ConfigService();
        }
        return instance;
    }

    /** The configuration server is reached by a later issue: completes without a result for now. */
    public Observable<ConfigDetailsBean> fetchConfigDetails() {
        return Observable.empty();
    }
}
