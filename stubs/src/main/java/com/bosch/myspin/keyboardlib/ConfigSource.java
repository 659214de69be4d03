// Stands in for the cloud client library's service configuration type (cloud client core).
package com.bosch.myspin.keyboardlib;

/**
 * Configuration of one cloud service; ServiceConfig.register picks the service by its kind.
 */
public interface ConfigSource {
}
