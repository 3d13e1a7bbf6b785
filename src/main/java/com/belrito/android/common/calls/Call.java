package com.belrito.android.common.calls;

import com.belrito.android.xsilibrary.model.XsiContact;

import java.util.Vector;

/**
 * A call of the common call layer: its id and number on the XSI server, its remote parties and whether
 * more can be added.
 */
public class Call
{
    private final Vector<XsiContact> remoteContactInfos = new Vector<>();
    private final String callId;
    private final String number;
    private final boolean addParticipantsAllowed;

    public Call(String callId, String number, boolean addParticipantsAllowed)
    {
        this.callId = callId;
        this.number = number;
        this.addParticipantsAllowed = addParticipantsAllowed;
    }

    public String getCallId()
    {
        return callId;
    }

    public String getNumber()
    {
        return number;
    }

    public Vector<XsiContact> getRemoteContactInfosList()
    {
        return remoteContactInfos;
    }

    public boolean canAddParticipants()
    {
        return addParticipantsAllowed;
    }
}
