/*
 * Bundles the call pull details and the voicemail box state into one value: all four fields are
 * final, set by the single constructor and returned unchanged by the getters.
 */
package com.belrito.android.xsilibrary.core;

/**
 * The user's XSI profile; holds the call pull details and the voicemail box (number, new messages,
 * whether it is visual voicemail).
 */
public class XsiProfileResponse
{
    /**
     * No null check is made, so a caller passing none gets null back from getCallPullInfo.
     */
    private final CallPullInfo callPullInfo;
    private final String voicemailNumber;
    /**
     * Stored as received; no range is enforced, so any int, even a negative one, passes through.
     */
    private final int voicemailCount;
    private final boolean visualVoicemail;

    public XsiProfileResponse(CallPullInfo callPullInfo, String voicemailNumber, int voicemailCount,
                              boolean visualVoicemail)
    {
        this.callPullInfo = callPullInfo;
        this.voicemailNumber = voicemailNumber;
        this.voicemailCount = voicemailCount;
        this.visualVoicemail = visualVoicemail;
    }

    public CallPullInfo getCallPullInfo()
    {
        return callPullInfo;
    }

    public String getVoicemailNumber()
    {
        return voicemailNumber;
    }

    public int getVoicemailCount()
    {
        return voicemailCount;
    }

    public boolean isVisualVoicemail()
    {
        return visualVoicemail;
    }
}
