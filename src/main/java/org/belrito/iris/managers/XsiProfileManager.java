package org.belrito.iris.managers;

import com.belrito.android.xsilibrary.core.CallPullInfo;
import com.belrito.android.xsilibrary.core.XsiProfileResponse;

import org.belrito.iris.http.ApiClient;
import org.json.JSONObject;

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

    /** Fetches the profile from the XSI server and keeps it; completes without a result when there is none. */
    public Observable<XsiProfileResponse> fetchXsiProfile() {
        return Observable.fromCallable(() -> {
            JSONObject json = ApiClient.getInstance().xsi("GET", "xsi/profile");
            JSONObject pull = json != null ? json.optJSONObject("callPullInfo") : null;
            JSONObject voicemail = json != null ? json.optJSONObject("voicemail") : null;
            return new XsiProfileResponse(pull != null ? new CallPullInfo(pull.optString("number")) : null,
                    voicemail != null ? voicemail.optString("number", null) : null,
                    voicemail != null ? voicemail.optInt("count") : 0,
                    voicemail != null && voicemail.optBoolean("visual"));
        }).doOnNext(response -> profile = response);
    }
}
