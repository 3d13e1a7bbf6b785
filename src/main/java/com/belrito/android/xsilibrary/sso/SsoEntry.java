/*
 * A serializable pair of provider name and sign-in address; only the name has a getter.
 */
package com.belrito.android.xsilibrary.sso;

import java.io.Serializable;

/**
 * A single sign-on (SSO) provider the user can log in with: its name and sign-in address.
 */
public class SsoEntry implements Serializable
{
    private String name;
    private String url;

    public String getName()
    {
        return name;
    }
}
