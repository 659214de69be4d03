// Stands in for the cloud client library's whitelist update callback (cloud client core).
package com.bosch.myspin.keyboardlib;

/**
 * Receives the result of a whitelist update request.
 */
public interface ResultCallback {
    void onResult(UpdateResult result);
}
