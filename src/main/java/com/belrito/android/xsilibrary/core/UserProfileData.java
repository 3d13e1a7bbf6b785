/*
 * Holds the user's ids, name, email address and password expiry as plain text read through
 * getters, with no setters or constructor of its own; a field never filled in reads as null.
 */
package com.belrito.android.xsilibrary.core;

/**
 * The signed-in user's profile.
 */
public class UserProfileData
{
    private String userId;
    private String impId;
    private String firstName;
    private String lastName;
    private String emailAddress;
    /**
     * Kept as text, not a number, so a caller parses it itself.
     */
    private String passwordExpiresDays;

    public String getUserId()
    {
        return userId;
    }

    public String getImpId()
    {
        return impId;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public String getEmailAddress()
    {
        return emailAddress;
    }

    public String getPasswordExpiresDays()
    {
        return passwordExpiresDays;
    }
}
