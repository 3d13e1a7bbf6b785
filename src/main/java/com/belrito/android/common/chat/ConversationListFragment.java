package com.belrito.android.common.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import java.util.List;

/**
 * The chat client's conversation list: a row per conversation, with the other person's avatar and
 * the text ClientManager shows for it. It reads the conversations each time it is shown.
 */
public class ConversationListFragment extends ListFragment
{
    @Override
    public void onResume()
    {
        super.onResume();
        setListAdapter(new Rows(requireContext(), ClientManager.getInstance().getConversations()));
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
