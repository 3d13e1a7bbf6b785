/*
 * Loads the directory from the XSI server on an I/O thread and fills a list with rows of name and
 * number. A tapped contact is handled according to the "type" argument, and then the screen pops
 * itself off the back stack. The session's contacts-loaded flag is cleared when loading starts and
 * set once the rows are filled. A failure is logged and leaves the flag false.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrito.android.logging.AppLogger;
import com.belrito.android.xsilibrary.model.XsiContact;

import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.CallManager;
import org.belrito.iris.session.AppSession;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The new call screen: the XSI server's directory, one row a contact. By the "type" argument the picked
 * contact is called (0, 1), gets the current call (2, transfer) or joins it (3, conference).
 */
public class ContactsFragment2 extends Fragment {
    public static final String TAG = "ContactsFragment2";

    /**
     * Kept parallel to the adapter rows, so a tapped position picks the matching contact.
     */
    private final List<XsiContact> contacts = new ArrayList<>();
    private ArrayAdapter<String> rows;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        rows = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(rows);
        list.setOnItemClickListener((parent, row, position, id) -> pick(contacts.get(position)));
        // Cleared before the request, so the session reports the directory as not loaded until
        // show() finishes.
        AppSession.getInstance().setContactsLoaded(false);
        // The request runs on an I/O thread, and the result is handled on the main thread, where
        // the adapter is changed.
        Observable.fromCallable(() -> ApiClient.getInstance().xsi("GET", "xsi/directory"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::show, e -> AppLogger.error(TAG, "Directory not loaded", e));
        return list;
    }

    private void show(JSONObject directory) {
        JSONArray entries = directory.optJSONArray("entries");
        // A missing "entries" array adds no rows, but contacts are still marked loaded.
        for (int i = 0; entries != null && i < entries.length(); i++) {
            XsiContact contact = new XsiContact();
            contact.setUserId(entries.optJSONObject(i).optString("userId"));
            contact.setDisplayName(entries.optJSONObject(i).optString("name"));
            contact.setPhoneNumber(entries.optJSONObject(i).optString("number"));
            contacts.add(contact);
            // Each row shows the display name and the number on two lines. Missing fields arrive
            // as empty strings from optString.
            rows.add(contact.getDisplayName() + "\n" + contact.getPhoneNumber());
        }
        AppSession.getInstance().setContactsLoaded(true);
    }

    private void pick(XsiContact contact) {
        Activity activity = requireActivity();
        // Without arguments the type is 1. With arguments but no "type" key, getInt gives 0. Both
        // cases fall to the plain call branch.
        int type = getArguments() != null ? getArguments().getInt("type") : 1;
        if (type == 2) {
            CallManager.getInstance().transferCall(activity, contact.getPhoneNumber());
        } else if (type == 3) {
            CallManager.getInstance().addParticipant(activity, contact);
        } else {
            CallManager.getInstance().callContact(activity, contact, 1);
        }
        // The screen leaves after every pick, whatever the action was.
        handleBack();
    }

    /** Back leaves this screen: its back stack entry is popped. */
    public void handleBack() {
        // Pops back to and including the entry named by TAG, so it relies on the screen having
        // been added to the back stack under that name.
        getParentFragmentManager().popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
