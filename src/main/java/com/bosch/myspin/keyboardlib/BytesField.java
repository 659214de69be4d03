/*
 * Holds a byte array and a CountField, and both fields start as null.
 */
package com.bosch.myspin.keyboardlib;

/**
 * A block of raw bytes with its length.
 */
public class BytesField {
    public byte[] data;
    public CountField length;
}
