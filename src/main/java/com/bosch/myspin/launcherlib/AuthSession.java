package com.bosch.myspin.launcherlib;

import android.content.Context;

/**
 * Auth session defines information about app authentication and provides functionality to handle it.
 */
public interface AuthSession {

    /**
     * @return Current login state
     * @see LoginState
     */
    LoginState getLoginState();

    /**
     * Login using the given context.
     *
     * @param activity activity
     * @param authCallback      callback for operation
     * @see AuthException
     */
    void login(Context activity, AuthCallback authCallback);

    /**
     * Returns UID
     *
     * @return the user id
     */
    String getUserId();

    /**
     * Adds a callback, which gets notified on logins
     *
     * @param authCallback callback for operation
     */
    void addAuthCallback(AuthCallback authCallback);


    /**
     * Removes the callback, so that it no longer gets notified on logins
     *
     * @param authCallback callback for operation
     */
    void removeAuthCallback(AuthCallback authCallback);

    /**
     * Requests the access token of the logged in user; the callback receives it.
     *
     * @param statusCallback callback for operation
     */
    void requestAccessToken(OperationCallback statusCallback);


    /**
     * Refreshes the access token of the logged in user; the callback receives the new one.
     *
     * @param statusCallback callback for operation
     */
    void refreshAccessToken(OperationCallback statusCallback);

    /**
     * Set the listener informed about every login and logout result of this session.
     *
     * @param listener the listener, null for none
     */
    void setStateListener(AuthCallback listener);
}
