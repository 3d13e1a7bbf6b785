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
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/** The directory (company contacts) screen: the names of the XSI server's directory, one a line. */
public class DirectoryFragment extends Fragment {
    public static final String TAG = "DirectoryFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new TextView(inflater.getContext());
    }

    /** Fetches the directory from the XSI server and shows its names. */
    public void onRefresh() {
        Observable.fromCallable(() -> ApiClient.getInstance().xsi("GET", "xsi/directory"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::show, e -> AppLogger.error(TAG, "Directory not loaded", e));
    }

    private void show(JSONObject directory) {
        JSONArray entries = directory.optJSONArray("entries");
        List<String> names = new ArrayList<>();
        for (int i = 0; entries != null && i < entries.length(); i++) {
            names.add(entries.optJSONObject(i).optString("name"));
        }
        if (getView() != null) {
            ((TextView) getView()).setText(TextUtils.join("\n", names));
        }
    }

    public void reload() {
        onRefresh();
    }
}
