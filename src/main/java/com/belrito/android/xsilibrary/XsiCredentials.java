/*
 * Adds no state or behaviour to LoginResponse; its constructor only hands the three values up.
 */
package com.belrito.android.xsilibrary;

/**
 * The stored credentials for a login to the XSI server. They are the login data a fast login
 * starts from, as a LoginResponse is.
 */
public class XsiCredentials extends LoginResponse
{
    public XsiCredentials(String server, String user, String password)
    {
        super(server, user, password);
    }
}
