// Stands in for the cloud client library's system property keys (cloud client core).
package com.bosch.myspin.keyboardlib;

/**
 * Keys of the operating system information sent with every cloud request.
 */
public enum SystemPropertyKey {
    OS_TYPE, OS_VERSION
}
