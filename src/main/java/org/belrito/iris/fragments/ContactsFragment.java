package org.belrito.iris.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.belrito.android.common.chat.ClientManager;
import com.belrito.android.common.span.MessageSpans;
import com.belrito.android.common.ui.MessageFormatter;
import com.cisco.uc.Contact;
import com.cisco.uc.Message;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.conversation.ConversationController;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.managers.MucInviteManager;
import org.belrito.iris.managers.RoomCallManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A conversation's message screen; its message comes in the "message" argument. It lists the
 * conversation's messages from the chat engine, one row each ("sender: text"), and sends the text typed;
 * a group chat's participants open from its button.
 */
public class ContactsFragment extends Fragment {
    public static final String TAG = "ContactsFragment";

    public MessageBean getMessage() {
        Bundle args = getArguments();
        return args == null ? null : (MessageBean) args.getSerializable("message");
    }

    /** Opened to join its room ("actionString" "join"): the user joins it. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null && getArguments() != null && "join".equals(getArguments().getString("actionString"))) {
            refreshRoom();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_conversation, container, false);
    }

    /** The conversation is read once shown. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String conversationId = getMessage().getWindowId();
        EditText text = view.findViewById(R.id.conversation_text);
        view.findViewById(R.id.conversation_send).setOnClickListener(v -> send(text));
        View participants = view.findViewById(R.id.conversation_participants);
        participants.setVisibility("groupchat".equals(getMessage().getType()) ? View.VISIBLE : View.GONE);
        ConversationController chat = ConversationController.getInstance();
        participants.setOnClickListener(v -> ((HomeScreenActivity) requireActivity()).showParticipants(conversationId,
                chat.buildTitle(chat.getConversation(conversationId))));
        reload();
        chat.clearUnread(conversationId);
    }

    /** An empty message is not sent. */
    private void send(EditText text) {
        if (TextUtils.isEmpty(text.getText().toString().trim())) {
            return;
        }
        ClientManager.getInstance().postMessage(getMessage().getWindowId(), text.getText().toString());
        text.setText("");
        reload();
    }

    /** A message the chat engine does not hold (a synced one) is shown alone. */
    private void reload() {
        Context context = requireContext();
        List<CharSequence> rows = new ArrayList<>();
        String userId = ClientManager.getInstance().getUserId();
        for (Message message : ClientManager.getInstance().getMessages(getMessage().getWindowId())) {
            Contact sender = message.getContact();
            CharSequence body = MessageSpans.format(context, MessageFormatter.from(message, context), false,
                    sender.getContactId().equals(userId), null);
            String name = sender.getDisplayName() != null ? sender.getDisplayName() : sender.getContactId();
            rows.add(TextUtils.concat(name, ": ", body));
        }
        if (rows.isEmpty() && !TextUtils.isEmpty(getMessage().getBody())) {
            rows.add(getMessage().getFrom() + ": " + getMessage().getBody());
        }
        ((ListView) requireView().findViewById(R.id.conversation_messages))
                .setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, rows));
    }

    /** Joins the room of this chat (again) at the XSI server; it becomes the recent room. */
    public void refreshRoom() {
        RoomCallManager.getInstance().joinRoom(getMessage().getWindowId());
        MucInviteManager.getInstance().setRecentRoom(getMessage());
    }
}
