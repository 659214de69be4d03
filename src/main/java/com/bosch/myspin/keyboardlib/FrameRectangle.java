/*
 * Holds one screen rectangle's bounds, the declared byte count and the raw pixel bytes, which stay
 * null until assigned.
 */
package com.bosch.myspin.keyboardlib;

/**
 * One rectangle of a frame with its pixel data.
 */
public class FrameRectangle {
    public Bounds bounds = new Bounds();
    /**
     * The count of bytes in data, kept apart from the array itself.
     */
    public IntField dataSize = new IntField();
    public byte[] data;

    /**
     * Position and size of the rectangle.
     */
    public static class Bounds {
        public IntField x = new IntField();
        public IntField y = new IntField();
        public IntField width = new IntField();
        public IntField height = new IntField();
    }
}
