package com.cisco.uc;

/**
 * Supplies the client's sign-in credentials.
 */
public abstract class AuthenticatorBase {
}
