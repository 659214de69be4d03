/*
 * The error kinds the IVI can report to the application.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Errors the IVI reports to the application.
 */
public enum IviErrorCode {
    UNKNOWN,
    INTERNAL,
    NOT_CONNECTED
}
