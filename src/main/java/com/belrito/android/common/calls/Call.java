package com.belrito.android.common.calls;

import java.util.ArrayList;
import java.util.List;

/**
 * A call of the common call layer: its remote parties and whether more can be added.
 */
public class Call
{
    private final List<Object> remoteContactInfos = new ArrayList<>();

    public List<Object> getRemoteContactInfosList()
    {
        return remoteContactInfos;
    }

    public boolean canAddParticipants()
    {
        return false;
    }
}
