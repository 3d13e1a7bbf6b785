package com.belrito.android.xsilibrary.sso;

import java.io.Serializable;

/**
 * A single sign-on (SSO) provider the user can log in with.
 */
public class SsoEntry implements Serializable
{
}
