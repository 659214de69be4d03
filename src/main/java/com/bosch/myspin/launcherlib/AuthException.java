package com.bosch.myspin.launcherlib;

/**
 * Auth error object is a wrapper for an authorization related operation failure
 *
 * @see AuthException.AuthError
 * @see AuthCallback
 * @see AuthSession
 */
public class AuthException {

    /**
     * Possible authorisation errors
     *
     * @see AuthException
     */
    public enum AuthError {
        /**
         * Callers may switch on these constants, so renaming or removing one breaks them.
         */
        ALREADY_IN_PROGRESS,

        PROVIDER_CREDENTIALS_UNAVAILABLE,

        AUTHORIZATION_REQUEST_FAILED,

        AUTHORIZATION_REQUEST_WAS_CANCELED_BY_USER,

        NOT_LOGGED_IN,

        ACCESS_TOKEN_REFRESH_FAILED,

        ACCESS_TOKEN_REQUEST_FAILED,

        ACCESS_TOKEN_RESPONSE_FAILED,

        LOGOUT_ERROR,
    }

    /** The Auth error reason */
    private AuthError errorCode;

    /** The detailed message */
    private String message;

    /**
     *
     * @param authError authorization error object
     * @param message The authorisation error message
     */
    public AuthException(AuthError authError, String message) {
        // Not a Throwable; it is never thrown, only passed to AuthCallback and OperationCallback.
        errorCode = authError;
        this.message = message;
    }

    /**
     *
     * @return authorisation error
     */
    public AuthError getErrorCode() {
        return errorCode;
    }

    /**
     * @return a string representation of this auth error object
     */
    @Override
    public String toString() {
        // Example: "[NOT_LOGGED_IN] msg". A null code or message is printed as "null".
        return "[" + errorCode + "] " + message;
    }
}
