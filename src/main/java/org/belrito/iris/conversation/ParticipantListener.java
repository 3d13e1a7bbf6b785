/*
 * Callbacks for changes in group membership: a joined participant arrives as an object, an invited
 * one as a string.
 */
package org.belrito.iris.conversation;

import com.belrito.android.umslibrary.model.MUCParticipant;

/** Told when a participant joins or is invited to a group conversation. */
public interface ParticipantListener {
    void onParticipantAdded(String windowId, MUCParticipant participant);

    void onParticipantInvited(String conversationId, String participant);
}
