/*
 * Enum of the phone-side error kinds, with UNKNOWN as the catch-all.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Errors of the phone that are reported to the IVI.
 */
public enum ConnectionError {
    WRONG_WLAN,
    UNAUTHORISED,
    USER_DENIED_JOIN,
    INTERNAL,
    TIMEOUT,
    UNKNOWN
}
