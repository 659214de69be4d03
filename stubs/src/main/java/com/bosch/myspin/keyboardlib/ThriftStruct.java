// Stands in for the cloud client library's struct type (cloud client core).
package com.bosch.myspin.keyboardlib;

/**
 * A request struct that StructSerializer writes into a request body.
 *
 * @param <T> the struct type
 * @param <F> the type naming its fields
 */
public interface ThriftStruct<T extends ThriftStruct<T, F>, F> {
}
