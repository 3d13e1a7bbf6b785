package org.belrito.iris.managers;

import com.belrito.android.xsilibrary.core.XsiProfileResponse;

import io.reactivex.Observable;

/** The user's XSI profile. */
public class XsiProfileManager {

    private static XsiProfileManager instance;

    private XsiProfileResponse profile;

    public static synchronized XsiProfileManager getInstance() {
        if (instance == null) {
            instance = new XsiProfileManager();
        }
        return instance;
    }

    public XsiProfileResponse getProfile() {
        return profile;
    }

    /** Fetching the profile needs the XSI server of a later issue: completes without a result. */
    public Observable<XsiProfileResponse> fetchXsiProfile() {
        return Observable.empty();
    }
}
