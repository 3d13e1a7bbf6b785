package com.belrito.android.common.chat;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import java.util.Comparator;
import java.util.List;

/**
 * The chat client's conversation list: a row per conversation, with the other person's avatar and
 * the text ClientManager shows for it. It reads the conversations each time it is shown or reloaded.
 * A tapped row is marked as chosen and handed to the screen hosting the list, when it listens.
 */
public class ConversationListFragment extends ListFragment
{
    /** The conversations' ids in the order to show them; null: the chat's order. */
    private List<String> order;

    /**
     * The plain list, shown at once (a list fragment's own view would fade from a progress indicator).
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return new ListView(inflater.getContext());
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        reload();
    }

    public void reload()
    {
        if (isAdded())
        {
            List<ConversationRecord> records = ClientManager.getInstance().getConversations();
            if (order != null)
            {
                records.sort(Comparator.comparingInt(record -> position(record.getConversation().getConversationId())));
            }
            setListAdapter(new Rows(requireContext(), records));
        }
    }

    /**
     * Shows the conversations in the order of the ids given; those not given come last.
     */
    public void reload(List<String> order)
    {
        this.order = order;
        reload();
    }

    private int position(String conversationId)
    {
        int position = order.indexOf(conversationId);
        return position < 0 ? order.size() : position;
    }

    @Override
    public void onListItemClick(@NonNull ListView list, @NonNull View row, int position, long id)
    {
        if (getParentFragment() instanceof AdapterView.OnItemClickListener)
        {
            ((AdapterView.OnItemClickListener) getParentFragment()).onItemClick(list, row, position, id);
        }
    }

    private static class Rows extends ArrayAdapter<ConversationRecord>
    {
        Rows(Context context, List<ConversationRecord> records)
        {
            super(context, 0, records);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent)
        {
            LinearLayout row = new LinearLayout(getContext());
            ImageView avatar = new ImageView(getContext());
            TextView text = new TextView(getContext());
            row.addView(avatar);
            row.addView(text);
            ClientManager.getInstance().showConversation(getItem(position), row, avatar, text);
            return row;
        }
    }
}
