/*
 * Holds a server, user and password fixed at construction and read through getters; XsiCredentials
 * extends it, so stored credentials and fresh login data share one type.
 */
package com.belrito.android.xsilibrary;

/**
 * The login data of the XSI server: the server address, the user (or number) and the password.
 */
public class LoginResponse
{
    private final String server;
    private final String user;
    private final String password;

    /**
     * Values are stored as given; nulls are not checked.
     */
    public LoginResponse(String server, String user, String password)
    {
        this.server = server;
        this.user = user;
        this.password = password;
    }

    public String getServer()
    {
        return server;
    }

    public String getUser()
    {
        return user;
    }

    public String getPassword()
    {
        return password;
    }
}
