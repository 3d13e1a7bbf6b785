package com.belrito.android.common.calls;

/**
 * The user's call settings for this session: the outgoing call option (3 = VoIP) and the own
 * phone number.
 */
public class CallSettings
{
    private static CallSettings instance;

    private int    outgoingCallOption;
    private String ownPhoneNumber;

    public static synchronized CallSettings getInstance()
    {
        if (instance == null)
        {
            instance = new CallSettings();
        }
        return instance;
    }

    /**
     * Drops the settings, so the next getInstance starts from the defaults.
     */
    public static synchronized void clear()
    {
        instance = null;
    }

    public int getOutgoingCallOption()
    {
        return outgoingCallOption;
    }

    public void setOutgoingCallOption(int outgoingCallOption)
    {
        this.outgoingCallOption = outgoingCallOption;
    }

    public void setOwnPhoneNumber(String ownPhoneNumber)
    {
        this.ownPhoneNumber = ownPhoneNumber;
    }
}
