package com.bosch.myspin.htmlcontainer;

/** Error code for request to log in. */
public enum LoginRequestError {
    /** No error occurred. */
    NONE(0),
    /** Another request to log in already is in progress.
     *  Please ensure that you receive the response to your previous request before you try to log in again. */
    ALREADY_IN_PROGRESS(1),
    /** There is currently no provider for this type of access token (e.g. access "myspin" but there is no MY SPIN app). */
    PROVIDER_NOT_FOUND(2),
    /** There was already a successful logon before. */
    ALREADY_LOGGED_IN(3),
    /** Please consult the documentation of your mobile app to find out what other error codes are provided. */
    UNKNOWN(10);

    /** The corresponding JS code. */
    private int mJsCode;
    /**
     * The constructor to set the JS code.
     * @param jsCode the JS code.
     */
    LoginRequestError(int jsCode) {
        // These codes are what the web app sees. They differ from AccessTokenError for the same
        // names: PROVIDER_NOT_FOUND is 2 here but 5 there.
        mJsCode = jsCode;
    }
    /**
     * @return the JS error code corresponding to the enum constant.
     */
    public int toJsCode() {
        // UNKNOWN gives 10, not its ordinal 4.
        return mJsCode;
    }
}
