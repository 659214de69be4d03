/*
 * Describes one frame: where it sits, how many bytes of pixel data follow, its scaling and format,
 * then the bytes themselves.
 */
package com.bosch.myspin.keyboardlib;

/**
 * One frame of the 1.1.x protocol with its pixel data.
 */
public class FrameData {
    public Area area = new Area();
    /**
     * Expected to match data.length; nothing in this class sets or checks that.
     */
    public IntField dataSize = new IntField();
    public IntField scaleX = new IntField();
    public IntField scaleY = new IntField();
    public Format format = new Format();
    /**
     * Null until filled, while the other fields start as fresh objects.
     */
    public byte[] data;

    /**
     * Position and size of the frame.
     */
    public static class Area {
        public IntField x = new IntField();
        public IntField y = new IntField();
        public IntField width = new IntField();
        public IntField height = new IntField();
    }

    /**
     * Pixel format and compression of the data.
     */
    public static class Format {
        /**
         * The plain ints start at 0; only formatFlags is a field object.
         */
        public int endianess;
        public int pixelFormat;
        public IntField formatFlags = new IntField();
        public int compressionType;
    }
}
