// Stands in for the cloud client library's news update callback (cloud client core).
package com.bosch.myspin.keyboardlib;

/**
 * Receives the status of a news update request.
 */
public interface UpdateCallback {
    void onUpdate(UpdateStatus status);
}
