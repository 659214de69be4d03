/*
 * Abstract checked exception with a message and an optional cause, the common supertype that cloud
 * callers catch.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Base class for cloud service exceptions.
 */
public abstract class CloudException2 extends Exception {
    public CloudException2(String s) {
        super(s);
    }

    public CloudException2(String s, Throwable throwable) {
        super(s, throwable);
    }
}
