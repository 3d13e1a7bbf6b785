package com.cisco.uc;

/**
 * Supplies the client's sign-in credentials.
 */
public abstract class AuthenticatorBase {
  /** The bearer token the client signs in with. */
  public abstract String getAccessToken();
}
