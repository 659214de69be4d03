// Stands in for the cloud client library's service type (cloud client core).
package com.bosch.myspin.keyboardlib;

/**
 * A cloud service that ServiceConfig registers, activates and hands out by its class.
 */
public interface LiveService {
}
