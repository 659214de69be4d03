/*
 * Supplies a fresh three-element long array on each call.
 */
package com.bosch.myspin.launcherlib.internal;

/**
 * Holds the key values.
 */
public class ValueTable {

    public static long[] getKeyValues() {
        return new long[] {
                0L,
                0L,
                0L
        };
    }
}
