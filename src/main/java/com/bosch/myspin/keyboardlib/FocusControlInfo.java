/*
 * Holds the client's hard key codes, starting as an empty array rather than null.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Key codes of the client's hard keys.
 */
public class FocusControlInfo {
    public int[] keyCodes = new int[0];
}
