/*
 * A mutable holder filled field by field through setters, with no constructor arguments, so any
 * field that is not set stays null. Of the four fields, only the first name has a getter.
 */
package com.belrito.android.umslibrary.model;

/**
 * A participant of a group chat (multi-user chat) room.
 */
public class MUCParticipant
{
    private String affiliation;
    private String phoneId;
    private String firstName;
    private String nickname;

    public void setAffiliation(String affiliation)
    {
        this.affiliation = affiliation;
    }

    public void setPhoneId(String phoneId)
    {
        this.phoneId = phoneId;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public void setNickname(String nickname)
    {
        this.nickname = nickname;
    }
}
