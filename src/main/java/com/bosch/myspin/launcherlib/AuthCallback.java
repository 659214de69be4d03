package com.bosch.myspin.launcherlib;

/**
 * Callback for events concerning {@link AuthSession}
 *
 */
public interface AuthCallback {
    /**
     * Called with the result of an authorization.
     *
     * @param authSession auth session
     * @param authError authorization error object
     */
    void onResult(AuthSession authSession, AuthException authError);
}
