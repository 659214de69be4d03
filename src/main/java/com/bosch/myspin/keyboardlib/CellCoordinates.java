/*
 * Immutable generic pair whose two public fields may be null.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Two values kept together.
 */
public class CellCoordinates<A, B> {

    public final A first;

    public final B second;

    public CellCoordinates(final A first, final B second) {
        this.first = first;
        this.second = second;
    }
}
