/*
 * A mutable directory contact filled field by field through setters; implementing Serializable
 * lets it be written out with Java serialization, which stores every field, including those
 * without getters.
 */
package com.belrito.android.xsilibrary.model;

import java.io.Serializable;

/**
 * A contact of the XSI directory.
 */
public class XsiContact implements Serializable
{
    /**
     * Plain fields with no validation; each starts as null until its setter runs.
     */
    private String userId;
    private String displayName;
    private String firstName;
    private String lastName;
    private String email;
    private String phoneNumber;
    private String mobileNumber;
    private String extension;
    /**
     * Has a getter but no setter, so it reads null unless the object was deserialized with it set.
     */
    private String status;

    public String getUserId()
    {
        return userId;
    }

    /**
     * Setters store the value as given, including null or empty text, and do nothing else.
     */
    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    public void setMobileNumber(String mobileNumber)
    {
        this.mobileNumber = mobileNumber;
    }

    public void setExtension(String extension)
    {
        this.extension = extension;
    }

    public String getStatus()
    {
        return status;
    }
}
