/*
 * Binds each participant to a bare TextView built in code. The text is the display name from
 * AppUtils, followed by the status of every PresenceBean whose id equals the contact's presence
 * id. Both lists are held by reference, not copied, so changes made to them appear the next time a
 * row is bound.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.PresenceBean;

import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.util.AppUtils;

import java.util.List;

/** One row per conference participant, showing the participant's name and presence. */
public class ConferenceParticipantsRecyclerAdapter extends RecyclerView.Adapter<ConferenceParticipantsRecyclerAdapter.Holder> {
    private final Context context;
    private final List<Contact2> participants;
    /** The presence of the participants, matched by presence id. */
    private final List<PresenceBean> presenceBeans;

    public ConferenceParticipantsRecyclerAdapter(Context context, List<Contact2> participants, List<PresenceBean> presenceBeans) {
        this.context = context;
        this.participants = participants;
        this.presenceBeans = presenceBeans;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row is a plain TextView created here, with no layout file, and it is handed
        // straight to the Holder.
        return new Holder(new TextView(context));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Contact2 contact = participants.get(position);
        String text = AppUtils.getDisplayName(contact);
        // Every matching bean is appended, not only the first: two beans with the same id give
        // "Name (a) (b)", and no match leaves just the name.
        for (PresenceBean presence : presenceBeans) {
            if (presence.getId().equals(contact.getPresenceId())) {
                text += " (" + presence.getStatus() + ")";
            }
        }
        holder.name.setText(text);
    }

    @Override
    public int getItemCount() {
        return participants.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;

        Holder(TextView name) {
            super(name);
            this.name = name;
        }
    }
}
