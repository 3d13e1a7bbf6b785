/*
 * Keeps the current query and turns the chat engine's search hits into rows of a plain list in the
 * subclass's layout. applySearch records the query and starts the search through ClientManager.
 * The subclass passes the hits it is given back to showResults, which ignores hits for an outdated
 * query. Tapping a row hands that hit's MessageBean to the home screen to open.
 */
package org.belrito.iris.fragments;

import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.belrito.android.common.chat.ClientManager;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.conversation.ConversationController;
import org.belrito.iris.datamodel.db.MessageBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screens that search the chat: the engine searches the conversations and messages, and the
 * hits are listed in the screen's search_results list, one row each (the conversation's title and the
 * message found); tapping a hit opens its conversation.
 */
public abstract class SearchResultsFragment extends Fragment {
    /**
     * The query in force; showResults compares each answer's keyword against it.
     */
    private String query;

    /** Asks the chat engine to search for the query; its hits come back to showResults. An empty query ends the search. */
    public void applySearch(String query) {
        // The query is stored before searching, so an answer for an earlier query that arrives
        // later no longer matches and is dropped.
        this.query = query;
        if (!TextUtils.isEmpty(query)) {
            ClientManager.getInstance().search(query);
        } else if (getView() != null) {
            // An empty or null query hides the results list, so the screen beneath shows again;
            // stored as the query, it also rejects any answer still on its way.
            getView().findViewById(R.id.search_results).setVisibility(View.GONE);
        }
    }

    /** Hits for another query than the one searched now are left out. */
    protected void showResults(String keyword, List<MessageBean> results) {
        if (getView() == null || !keyword.equals(query)) {
            return;
        }
        ListView list = getView().findViewById(R.id.search_results);
        ConversationController controller = ConversationController.getInstance();
        List<String> rows = new ArrayList<>();
        for (MessageBean hit : results) {
            // The hit's own window name is used when present; otherwise the title is built from
            // its conversation found by window id, so a hit with window "w1" and no name shows the
            // title of conversation "w1".
            String title = hit.getWindowName() != null ? hit.getWindowName()
                    : controller.buildTitle(controller.getConversation(hit.getWindowId()));
            rows.add(title + "\n" + hit.getBody());
        }
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
        // Rows are built in the order of results, so the tapped position picks the matching hit.
        list.setOnItemClickListener((parent, row, position, id) ->
                ((HomeScreenActivity) requireActivity()).openMessage(results.get(position)));
        list.setVisibility(View.VISIBLE);
    }
}
