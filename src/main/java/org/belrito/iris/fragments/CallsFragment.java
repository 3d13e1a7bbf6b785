/*
 * Shows the user's calls as a single-choice list of number rows. The calls are fetched through the
 * call manager on an I/O thread and shown on the main thread. A numbers list is kept index for
 * index with the adapter rows, so a tapped position maps straight to the number to call again.
 * Each load also counts the missed calls through the session and updates the activity's badge.
 * refresh, onRefresh and reloadCalls all start the same fetch.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.belrito.android.logging.AppLogger;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.managers.CallManager;
import org.belrito.iris.session.AppSession;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/** The recent calls screen: the user's calls at the XSI server, newest first; a tapped call is selected and called again. */
public class CallsFragment extends Fragment {
    public static final String TAG = "CallsFragment";

    /**
     * Holds the bare numbers, index for index with the rows. The rows may also carry an ongoing or
     * missed mark.
     */
    private final List<String> numbers = new ArrayList<>();
    private ListView list;
    private ArrayAdapter<String> rows;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(inflater.getContext());
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        rows = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_activated_1);
        list.setAdapter(rows);
        // The position indexes numbers, so numbers and rows must be filled together, as show()
        // does.
        list.setOnItemClickListener((parent, row, position, id) ->
                CallManager.getInstance().callNumber(requireActivity(), numbers.get(position), 1));
        reloadCalls();
        return list;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that a fetch finishing late, or a later visibility or selection call, finds
        // no view and skips its work.
        list = null;
    }

    public void setListVisible(boolean visible) {
        if (list != null) {
            list.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** Back to the top of the list, where the ongoing calls are. */
    public void showOngoingCalls() {
        if (list != null) {
            list.setSelection(0);
        }
    }

    public void refresh() {
        reloadCalls();
    }

    public void onRefresh() {
        reloadCalls();
    }

    /**
     * Fetches the calls from the XSI server and shows their numbers, the ongoing and missed ones marked; the missed
     * ones count as seen.
     */
    public void reloadCalls() {
        // getCalls runs on an I/O thread. A failure is only logged, and the list keeps the rows it
        // already has.
        Observable.fromCallable(() -> CallManager.getInstance().getCalls())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::show, e -> AppLogger.error(TAG, "Calls not loaded", e));
    }

    private void show(JSONArray calls) {
        // A result that arrives after the view was destroyed is dropped.
        if (list == null) {
            return;
        }
        AppSession.getInstance().countMissedCalls(calls, true);
        ((BaseActivity) requireActivity()).updateBadge();
        numbers.clear();
        rows.clear();
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.optJSONObject(i);
            numbers.add(call.optString("number"));
            // An active call is marked ongoing even if it is also missed. A mark of 0 means no
            // mark, and the bare number is shown; otherwise the number is formatted into the
            // marked string.
            int mark = call.optBoolean("active") ? R.string.call_ongoing : call.optBoolean("missed") ? R.string.call_missed : 0;
            rows.add(mark != 0 ? getString(mark, call.optString("number")) : call.optString("number"));
        }
    }

    /** No call stays selected. */
    public void clearSelection() {
        if (list != null) {
            list.clearChoices();
            rows.notifyDataSetChanged();
        }
    }
}
