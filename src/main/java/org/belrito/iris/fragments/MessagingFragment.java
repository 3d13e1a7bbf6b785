/*
 * Hosts the chat's ConversationListFragment as a child and registers itself as the
 * ConversationController's listener, so every change, unread count or refresh the chat reports
 * leads to reload on the UI thread. It puts the home screen's search menu on the activity toolbar
 * while its view lives and clears it afterwards. Search hits arrive through onSearchResults and go
 * to the base class's showResults. The home screen drives the floating button, the chosen row and
 * detailsShown through the public setters, and reload refreshes an open ContactsFragment only
 * while detailsShown is true.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.belrito.android.common.chat.ConversationListFragment;
import com.belrito.android.common.chat.ConversationRecord;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.conversation.ConversationController;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.listener.ConversationListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages screen (the landing page): the chat's conversation list, which follows the chat's changes,
 * with the search of its toolbar and the floating button that starts a new chat. Tapping a conversation
 * opens it; the hits of a search take the list's place until the search is cleared.
 */
public class MessagingFragment extends SearchResultsFragment implements ConversationListener, AdapterView.OnItemClickListener {
    public static final String TAG = "MessagingFragment";

    private View fab;
    private ConversationListFragment conversations;
    /** The chat's controller this screen listens to (a sign-out ends it). */
    private ConversationController chat;
    /** Whether a conversation opened from the list is shown; it follows the list's changes. */
    private boolean detailsShown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_messages, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The child fragment manager restores the list after recreation, so looking it up first
        // keeps a second copy from being added.
        conversations = (ConversationListFragment) getChildFragmentManager().findFragmentById(R.id.messages_conversations);
        if (conversations == null) {
            conversations = (ConversationListFragment) ConversationController.getInstance().getFragment();
            // commitNow attaches the list at once, so the reload at the end of this method already
            // reaches it.
            getChildFragmentManager().beginTransaction().add(R.id.messages_conversations, conversations).commitNow();
        }
        fab = view.findViewById(R.id.messages_new_chat);
        // The button hands the new-chat request to the home screen; the arguments true, null and 2
        // are passed through as they stand.
        fab.setOnClickListener(v -> ((HomeScreenActivity) requireActivity()).startNewChat(true, null, 2));
        // The search of the messages sits on the toolbar shown over the list; the home screen runs it.
        Toolbar toolbar = requireActivity().findViewById(R.id.menu_tool_bar);
        // The toolbar belongs to the activity and outlives this view, so onDestroyView clears its
        // menu; otherwise each new view would inflate the items a second time.
        toolbar.inflateMenu(R.menu.main_menu);
        ((HomeScreenActivity) requireActivity()).configureSearchMenu(toolbar.getMenu());
        chat = ConversationController.getInstance();
        // The listener is set before the first reload so no change in between is missed.
        chat.setConversationListener(this);
        reload();
    }

    /** The toolbar's search goes with the screen's view. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((Toolbar) requireActivity().findViewById(R.id.menu_tool_bar)).getMenu().clear();
        // Dropping the button lets setFabVisible do nothing while there is no view.
        fab = null;
    }

    /** Kept under a conversation opened over it, the screen listens until it goes. */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is cleared only if it is still this screen, so a listener another screen
        // has set since then stays in place.
        if (chat != null && chat.getConversationListener() == this) {
            chat.setConversationListener(null);
        }
    }

    public void setFabVisible(boolean visible) {
        if (fab != null) {
            fab.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setDetailsShown(boolean detailsShown) {
        this.detailsShown = detailsShown;
    }

    /** Clears the conversation marked as chosen (its screen was closed); notify redraws the rows at once. */
    public void resetSelection(boolean notify) {
        detailsShown = false;
        // The list's view may be gone or not yet created; then there are no row choices to clear.
        if (conversations != null && conversations.getView() != null) {
            ListView list = conversations.getListView();
            list.clearChoices();
            if (notify) {
                // requestLayout makes the rows draw again without their chosen mark straight away
                // rather than at the next redraw.
                list.requestLayout();
            }
        }
    }

    /**
     * Reads the conversations anew, newest first, and the conversation shown. The controller leaves
     * collecting them, and with it the chat notification, to the screen that listens.
     */
    public void reload() {
        if (conversations != null) {
            List<String> order = new ArrayList<>();
            // The list is handed only the window ids, in the order the controller's merged
            // conversations come in; that order becomes the list's order.
            for (MessageBean conversation : chat.mergeWithConversations(null)) {
                order.add(conversation.getWindowId());
            }
            conversations.reload(order);
            // The open conversation is looked up by ContactsFragment's tag in the parent manager,
            // and it is reloaded only while one was opened from the list and still has a view.
            Fragment shown = getParentFragmentManager().findFragmentByTag(ContactsFragment.TAG);
            if (detailsShown && shown instanceof ContactsFragment && shown.getView() != null) {
                ((ContactsFragment) shown).reload();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
        // The row's ConversationRecord is turned into a MessageBean so the home screen opens it
        // the same way it opens a search hit.
        ConversationRecord record = (ConversationRecord) parent.getItemAtPosition(position);
        ((HomeScreenActivity) requireActivity()).openMessage(ConversationController.getInstance().toMessageBean(record));
    }

    @Override
    public void onConversationsChanged() {
        onUiThread(this::reload);
    }

    @Override
    public void onSearchResults(String keyword, ArrayList<MessageBean> results) {
        onUiThread(() -> showResults(keyword, results));
    }

    @Override
    public void onUnreadChanged(int count) {
        onUiThread(this::reload);
    }

    @Override
    public void onDataRefreshed() {
        onUiThread(this::reload);
    }

    /** The chat tells of its changes from its own threads too. */
    private void onUiThread(Runnable task) {
        Activity activity = getActivity();
        // After the screen is detached there is no activity, and a late callback is dropped.
        if (activity != null) {
            activity.runOnUiThread(task);
        }
    }
}
