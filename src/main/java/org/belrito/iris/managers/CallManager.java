package org.belrito.iris.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.belrito.android.xsilibrary.model.XsiContact;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.session.AppSession;
import org.belrito.iris.util.AppUtils;

/** Places calls to numbers and contacts (1 = voice, 2 = video) and keeps the number of a call pull. */
public class CallManager {

    private static CallManager instance;

    private String pullNumber;

    public static synchronized CallManager getInstance() {
        if (instance == null) {
            instance = new CallManager();
        }
        return instance;
    }

    /** Hands the number to the phone's dialer until the calling engine of a later issue places it. */
    public void callNumber(Context context, String number, int callType) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number)));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void makeCall(Context context, String number, int callType) {
        callNumber(context, number, callType);
    }

    public void callContact(Activity activity, XsiContact contact, int callType) {
        callNumber(activity, contact.getNumber(), callType);
    }

    public void callContact(Activity activity, Contact contact, int callType) {
        callNumber(activity, AppUtils.getCallNumber(contact), callType);
    }

    public void callXsiContact(Activity activity, XsiContact contact, int callType) {
        callContact(activity, contact, callType);
    }

    public boolean hasActiveCall() {
        return AppSession.getInstance().isCallInProgress();
    }

    public boolean isCallEnabled() {
        return AppSession.isCallingEnabled();
    }

    /** Video calls need the calling engine of a later issue. */
    public boolean isVideoCallAvailable() {
        return false;
    }

    public void setPullNumber(String pullNumber) {
        this.pullNumber = pullNumber;
    }

    public void onActivityPaused() {
    }

    public void reset() {
        pullNumber = null;
    }
}
