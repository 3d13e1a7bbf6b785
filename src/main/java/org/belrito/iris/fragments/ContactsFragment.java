/*
 * Shows one chat-engine conversation, found by the window id of the message bean in the arguments,
 * and posts typed text to it. Every reload marks the conversation read, rebuilds the rows from the
 * client manager's messages, and falls back to the bean's own body when the engine holds none.
 * When no other listener is registered, the fragment registers itself with the conversation
 * controller. On any change it then merges conversations and reloads on the UI thread. It
 * unregisters only if it is still the listener when its view goes. Sending to a conversation the
 * engine does not hold first creates a chat with the sender.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrito.android.common.chat.ClientManager;
import com.belrito.android.common.chat.ConversationRecord;
import com.belrito.android.common.span.MessageSpans;
import com.belrito.android.common.ui.MessageFormatter;
import com.cisco.uc.Contact;
import com.cisco.uc.Message;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.conversation.ConversationController;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.listener.ConversationListener;
import org.belrito.iris.managers.MucInviteManager;
import org.belrito.iris.managers.RoomCallManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A conversation's message screen; its message comes in the "message" argument. It lists the
 * conversation's messages from the chat engine, one row each ("sender: text"), and sends the text typed;
 * a group chat's participants open from its button. With no messages list listening (another landing
 * page), it follows the chat's changes itself.
 */
public class ContactsFragment extends Fragment implements ConversationListener {
    public static final String TAG = "ContactsFragment";

    /**
     * Returns null without arguments. The other methods call it with no check, so the "message"
     * argument is required from onViewCreated on.
     */
    public MessageBean getMessage() {
        Bundle args = getArguments();
        return args == null ? null : (MessageBean) args.getSerializable("message");
    }

    /** Opened to join its room ("actionString" "join"): the user joins it. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on first creation, so a fragment recreated from saved state does not join the
        // room again.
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
        // Read once here. The participants click keeps using this id.
        String conversationId = getMessage().getWindowId();
        EditText text = view.findViewById(R.id.conversation_text);
        view.findViewById(R.id.conversation_send).setOnClickListener(v -> send(text));
        View participants = view.findViewById(R.id.conversation_participants);
        // The participants button shows only for messages whose type is "groupchat".
        participants.setVisibility("groupchat".equals(getMessage().getType()) ? View.VISIBLE : View.GONE);
        ConversationController chat = ConversationController.getInstance();
        // The title is built from the conversation when the button is tapped, not when the view is
        // made.
        participants.setOnClickListener(v -> ((HomeScreenActivity) requireActivity()).showParticipants(conversationId,
                chat.buildTitle(chat.getConversation(conversationId))));
        // Registers only when no listener is set, so a messages list that is already listening
        // keeps that role.
        if (chat.getConversationListener() == null) {
            chat.setConversationListener(this);
        }
        reload();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the listener only if it is still this fragment, which leaves in place a listener
        // set by another screen.
        if (ConversationController.getInstance().getConversationListener() == this) {
            ConversationController.getInstance().setConversationListener(null);
        }
    }

    @Override
    public void onConversationsChanged() {
        follow();
    }

    /** Searches run from the messages list, which takes the listening over while it shows. */
    @Override
    public void onSearchResults(String keyword, ArrayList<MessageBean> results) {
    }

    @Override
    public void onUnreadChanged(int count) {
        follow();
    }

    @Override
    public void onDataRefreshed() {
        follow();
    }

    /** The chat changed: its conversations are collected (the chat notification with them) and these messages read anew. */
    private void follow() {
        Activity activity = getActivity();
        if (activity != null) {
            // The merge and the reload are posted to the UI thread because reload works on views.
            activity.runOnUiThread(() -> {
                ConversationController.getInstance().mergeWithConversations(null);
                // The view may be gone by the time the posted work runs. The merge still happens,
                // but the reload is skipped.
                if (getView() != null) {
                    reload();
                }
            });
        }
    }

    /**
     * An empty message is not sent. A conversation the chat does not know (a synced message's) is
     * answered in the chat with its sender, which then opens; a room's goes to the room.
     */
    private void send(EditText text) {
        String typed = text.getText().toString();
        // Text that is only whitespace is ignored and stays in the field. Any other text is sent
        // as typed, spaces included.
        if (TextUtils.isEmpty(typed.trim())) {
            return;
        }
        // The field is cleared before sending; the local copy in typed is what gets posted.
        text.setText("");
        ConversationController chat = ConversationController.getInstance();
        // A conversation the engine knows, or a bean with no sender to reply to, gets the text
        // posted straight to its window id, and the screen redraws.
        if (chat.hasConversation(getMessage().getWindowId()) || TextUtils.isEmpty(getMessage().getFrom())) {
            ClientManager.getInstance().postMessage(getMessage().getWindowId(), typed);
            reload();
            return;
        }
        // Otherwise a one-to-one chat with the sender is created. The callback posts the text to
        // it and, if the fragment still has an activity, opens the new conversation in the home
        // screen.
        chat.createChat(null, getMessage().getFrom(), conversation -> {
            ClientManager.getInstance().postMessage(conversation.getConversationId(), typed);
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> ((HomeScreenActivity) activity).openMessage(
                        chat.toMessageBean(chat.getConversation(conversation.getConversationId()))));
            }
        });
    }

    /**
     * A message the chat engine does not hold (a synced one) is shown alone; links and mentions can be
     * tapped. The messages shown are read.
     */
    public void reload() {
        Context context = requireContext();
        ConversationController chat = ConversationController.getInstance();
        ConversationRecord shown = chat.getConversation(getMessage().getWindowId());
        // Clears unread only when the engine holds the conversation and it is marked unread.
        if (shown != null && shown.isUnread()) {
            chat.clearUnread(getMessage().getWindowId());
        }
        List<CharSequence> rows = new ArrayList<>();
        String userId = ClientManager.getInstance().getUserId();
        for (Message message : ClientManager.getInstance().getMessages(getMessage().getWindowId())) {
            Contact sender = message.getContact();
            CharSequence body = MessageSpans.format(context, MessageFormatter.from(message, context), true,
                    sender.getContactId().equals(userId), null);
            // Uses the contact id when the sender has no display name.
            String name = sender.getDisplayName() != null ? sender.getDisplayName() : sender.getContactId();
            rows.add(TextUtils.concat(name, ": ", body));
        }
        // With no engine messages, the bean's own sender and body form one plain row. An empty
        // body leaves the list empty.
        if (rows.isEmpty() && !TextUtils.isEmpty(getMessage().getBody())) {
            rows.add(getMessage().getFrom() + ": " + getMessage().getBody());
        }
        ((ListView) requireView().findViewById(R.id.conversation_messages))
                .setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, rows) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        TextView row = (TextView) super.getView(position, convertView, parent);
                        // Each row gets a link movement method so that tappable spans in the
                        // formatted text respond to touches.
                        row.setMovementMethod(LinkMovementMethod.getInstance());
                        return row;
                    }
                });
    }

    /** Joins the room of this chat (again) at the XSI server; it becomes the recent room. */
    public void refreshRoom() {
        // Joins by the window id, then records the whole message bean as the recent room.
        RoomCallManager.getInstance().joinRoom(getMessage().getWindowId());
        MucInviteManager.getInstance().setRecentRoom(getMessage());
    }
}
