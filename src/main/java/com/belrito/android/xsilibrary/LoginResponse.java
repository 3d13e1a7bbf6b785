package com.belrito.android.xsilibrary;

/**
 * The answer of the XSI server to a login.
 */
public class LoginResponse
{
}
