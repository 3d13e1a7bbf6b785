/*
 * Shows the company directory and the synced device contacts as one newline-separated list of
 * names in a single TextView. A refresh fetches the directory on an IO thread and renders it on
 * the main thread. The entries and query last shown are kept, so filtering can re-render without
 * fetching again.
 */
package org.belrito.iris.directory;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrito.android.logging.AppLogger;

import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.ContactsSyncManager;
import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The directory (company contacts) screen: the names of the XSI server's directory and of the synced device
 * contacts, one a line; with a search query, the names that contain it.
 */
public class DirectoryFragment extends Fragment {
    public static final String TAG = "DirectoryFragment";

    private JSONArray entries;
    private String query;
    private Disposable fetch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The whole screen is this one TextView, which show later casts back.
        return new TextView(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loads as soon as the view exists, so the first answer has a view to fill.
        onRefresh();
    }

    /** Fetches the directory from the XSI server and shows its names; an earlier fetch's late answer is dropped. */
    public void onRefresh() {
        if (fetch != null) {
            // Disposing the earlier subscription drops its answer, so an older fetch can't
            // overwrite a newer one.
            fetch.dispose();
        }
        fetch = Observable.fromCallable(() -> ApiClient.getInstance().xsi("GET", "xsi/directory"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(directory -> show(directory.optJSONArray("entries"), query),
                        e -> AppLogger.error(TAG, "Directory not loaded", e));
    }

    /** Shows the names of the entries last fetched that contain the query (ignoring case). */
    protected void filter(String query) {
        show(entries, query);
    }

    /** Shows the names of the entries, then of the synced device contacts, that contain the query (all without a query). */
    private void show(JSONArray entries, String query) {
        // Stored first so a later filter or refresh reuses these entries and this query; a null
        // entries array shows only the device contacts.
        this.entries = entries;
        this.query = query;
        List<String> all = new ArrayList<>();
        for (int i = 0; entries != null && i < entries.length(); i++) {
            all.add(entries.optJSONObject(i).optString("name"));
        }
        all.addAll(ContactsSyncManager.getInstance().getContacts());
        List<String> names = new ArrayList<>();
        for (String name : all) {
            // Case-insensitive substring match: the query "ann" keeps "Joanne" and "ANNA"; a null
            // query keeps every name.
            if (query == null || name.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
                names.add(name);
            }
        }
        // After the view is destroyed, the names are still stored but not shown.
        if (getView() != null) {
            ((TextView) getView()).setText(TextUtils.join("\n", names));
        }
    }

    public void reload() {
        onRefresh();
    }
}
