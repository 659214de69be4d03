package com.bosch.myspin.launcherlib;

/**
 * Login state of an {@link AuthSession}.
 *
 * @see AuthSession#getLoginState()
 */
public enum LoginState {

    /**
     * Logged in.
     */
    LOGGEDIN,
    /**
     * Login session is expired.
     */
    EXPIRED,
    /**
     * Logged out.
     */
    LOGGEDOUT
}
