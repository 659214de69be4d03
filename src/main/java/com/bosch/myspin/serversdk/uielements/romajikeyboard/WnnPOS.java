/*
 * Plain mutable holder of two ints, not Parcelable; the no-argument constructor leaves both
 * attributes at 0.
 */
package com.bosch.myspin.serversdk.uielements.romajikeyboard;

/**
 * Part of speech of a word: its left and right connection attributes in the dictionary.
 */
public class WnnPOS {
    /** Left connection attribute */
    public int left;

    /** Right connection attribute */
    public int right;

    public WnnPOS() {
    }

    public WnnPOS(int left, int right) {
        this.left = left;
        this.right = right;
    }
}
