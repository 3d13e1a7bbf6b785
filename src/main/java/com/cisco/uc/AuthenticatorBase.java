package com.cisco.uc;

/**
 * Supplies the client's sign-in credentials.
 */
public abstract class AuthenticatorBase {
  /** The bearer token the client signs in with; null when there is none. */
  public String getAccessToken() {
    return null;
  }
}
