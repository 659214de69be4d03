// Stands in for the cloud client library's update status (cloud client core).
package com.bosch.myspin.keyboardlib;

/**
 * Outcome of a whitelist or news update request.
 */
public enum UpdateStatus {
    CHANGES, NO_CHANGES, ALREADY_RUNNING, CLIENT_CONNECTION_ERROR, IO_ERROR, WRONG_PARAMETERS,
    PERSISTENCE_ERROR, SERVER_ERROR
}
