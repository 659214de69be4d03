/*
 * A holder for the client's hard key codes.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Key codes of the client's hard keys, e.g. 12 OK, 14 back, 20/21 knob, 30 to 33 arrows.
 */
public class KeyCodeInfo {
    /**
     * The array starts empty rather than null, so callers can iterate it before any codes are set.
     */
    public int[] codes = new int[0];
}
