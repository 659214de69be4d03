package com.bosch.myspin.htmlcontainer;

/** Error code for request access token for normal app. */
public enum AccessTokenError {
    /** No error occurred. */
    NONE(0),
    /** Another request for an access token is already in progress. Please ensure that you receive a response to your previous request for an access token. */
    ALREADY_IN_PROGRESS(1),
    /** Refresh of current access token failed. */
    ACCESS_TOKEN_REFRESH_FAILED(2),
    /** No one is logged in the account which provides the requested access token. Logon first and then call again for an access token. */
    NOT_LOGGED_IN(3),
    /** Request of a new access token failed for unknown reasons. */
    ACCESS_TOKEN_REQUEST_FAILED(4),
    /** There is currently no provider for this type of access token (e.g. access "myspin" but there is no MY SPIN app). */
    PROVIDER_NOT_FOUND(5),
    /** Please consult the documentation of your mobile app to find out what other error codes are provided. */
    UNKNOWN(10);

    /** The corresponding JS code. */
    private int mJsCode;
    /**
     * The constructor to set the JS code.
     * @param jsCode the JS code.
     */
    AccessTokenError(int jsCode) {
        // The code is the number the web app receives, so each constant must keep its value even
        // if reordered. UNKNOWN is 10, so 6 to 9 are unused.
        mJsCode = jsCode;
    }
    /**
     * @return the JS error code corresponding to the enum constant.
     */
    public int toJsCode() {
        // Returns the fixed code, not the ordinal. For UNKNOWN that is 10.
        return mJsCode;
    }
}
