/*
 * Shows a room's participants as a dialog whose list only ever grows: it starts empty, registers
 * as the ConversationController's ParticipantListener and asks for the room's participants. Each
 * onParticipantAdded or onParticipantInvited callback appends a row on the UI thread. The add and
 * invite buttons send the trimmed text of one field to the controller once it is non-empty. The
 * listener is cleared when the view goes, and the dismiss listener set by the caller runs after
 * the dialog's own dismissal.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.belrito.android.umslibrary.model.MUCParticipant;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.conversation.ConversationController;
import org.belrito.iris.conversation.ParticipantListener;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The participants of a room ("roomId", "toolbartitle" arguments), shown as a dialog: the chat lists
 * them by name, and the person typed is added to the room or invited to it; each one added or invited
 * joins the list.
 */
public class ParticipantsFragment extends DialogFragment implements ParticipantListener {
    public static final String TAG = "ParticipantsFragment";

    /**
     * Set by the caller through setOnDismissListener; it is not part of the fragment's saved
     * state, so a recreated dialog has none.
     */
    private DialogInterface.OnDismissListener onDismissListener;
    /**
     * The rows shown in the list; onViewCreated creates it, and the callbacks add to it.
     */
    private ArrayAdapter<String> names;

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_participants, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both arguments are read with requireArguments, which throws when the dialog was opened
        // without a bundle.
        requireDialog().setTitle(requireArguments().getString("toolbartitle"));
        String roomId = requireArguments().getString("roomId");
        names = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        ((ListView) view.findViewById(R.id.participants_list)).setAdapter(names);
        EditText person = view.findViewById(R.id.participants_person);
        ConversationController chat = ConversationController.getInstance();
        view.findViewById(R.id.participants_add).setOnClickListener(v -> {
            if (typed(person)) {
                // The controller's add call takes a list, so the single person is wrapped in a
                // one-element ArrayList.
                chat.addParticipants(roomId, new ArrayList<>(Collections.singletonList(person.getText().toString().trim())));
            }
        });
        view.findViewById(R.id.participants_invite).setOnClickListener(v -> {
            if (typed(person)) {
                chat.inviteParticipant(roomId, person.getText().toString().trim());
            }
        });
        // The listener goes in before the request so the participants the chat reports back reach
        // this list.
        chat.setParticipantListener(this);
        chat.sendParticipantList(roomId);
    }

    /** An empty field is refused, as the new-chat field refuses it. */
    private boolean typed(EditText field) {
        if (field.getText().toString().trim().isEmpty()) {
            field.setError(getString(R.string.chat_person_missing));
            return false;
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The controller's listener is cleared when the view goes, so later reports no longer
        // reach this dialog.
        ConversationController.getInstance().clearParticipantListener();
    }

    @Override
    public void onParticipantAdded(String windowId, MUCParticipant participant) {
        // A participant's row shows only their first name.
        show(participant.getFirstName());
    }

    @Override
    public void onParticipantInvited(String conversationId, String participant) {
        // An invited person is shown through the invited string, formatted with the name that was
        // typed.
        show(getString(R.string.chat_participant_invited, participant));
    }

    /** The chat tells of participants from its own threads too. */
    private void show(String row) {
        Activity activity = getActivity();
        if (activity != null) {
            // The adapter is changed on the UI thread because it drives the list view.
            activity.runOnUiThread(() -> names.add(row));
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The dialog's own dismissal runs first; then the caller's listener hears of it.
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
