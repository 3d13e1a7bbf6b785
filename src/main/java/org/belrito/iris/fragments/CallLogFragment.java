/*
 * Collects the people for a new chat and fills the field from any contacts passed in the
 * arguments. The start button asks the chat controller to create either a one-to-one chat or a
 * group conversation. The creation callback opens the new conversation in the home screen. That
 * step is posted to the UI thread and runs only while the fragment still has an activity.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.belrito.android.xsilibrary.model.XsiContact;
import com.cisco.uc.ConversationManager;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.conversation.ConversationController;

import java.util.ArrayList;
import java.util.List;

/**
 * A new chat: the person to chat with, or the people of a group (comma separated), typed or handed in
 * the "members" argument; "chat_type" 2 is a one-to-one chat, 4 a group. Starting creates the chat in
 * the chat engine and opens it.
 */
public class CallLogFragment extends Fragment {
    public static final String TAG = "CallLogFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EditText people = view.findViewById(R.id.new_chat_people);
        List<String> members = new ArrayList<>();
        // requireArguments() throws when no arguments were set. A missing "members" entry is
        // allowed by the null check in the loop, which leaves the field empty.
        List<?> given = (List<?>) requireArguments().getSerializable("members");
        for (int i = 0; given != null && i < given.size(); i++) {
            // Each element is cast to XsiContact, and only its user id goes into the field.
            members.add(((XsiContact) given.get(i)).getUserId());
        }
        people.setText(TextUtils.join(", ", members));
        view.findViewById(R.id.new_chat_start).setOnClickListener(v -> start(people));
    }

    private void start(EditText field) {
        // Splits on commas with any spaces around them. For example, "  ann , bob " trims to "ann
        // , bob" and gives ["ann", "bob"]. An empty field gives [""], which the next check
        // catches.
        String[] people = field.getText().toString().trim().split("\\s*,\\s*");
        if (people.length == 0 || people[0].isEmpty()) {
            field.setError(getString(R.string.chat_person_missing));
            return;
        }
        ConversationController chat = ConversationController.getInstance();
        ConversationManager.ConversationCreate open = conversation -> {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> ((HomeScreenActivity) activity).openMessage(
                        chat.toMessageBean(chat.getConversation(conversation.getConversationId()))));
            }
        };
        // One person becomes a one-to-one chat only when the chat type also asks for it. In every
        // other case, even with one name, a group conversation is created from all the names.
        if (people.length == 1 && requireArguments().getInt("chat_type") == 2) {
            chat.createChat(null, people[0], open);
        } else {
            chat.createGroupConversation(null, people, null, open);
        }
    }
}
