/*
 * Describes one stream frame in 1.2.x integer values: the area, the byte count of the pixel data,
 * the frame rate, the quality and the format, followed by the bytes.
 */
package com.bosch.myspin.keyboardlib;

/**
 * One frame of a frame stream with its pixel data.
 */
public class FrameV12x {
    public Area area = new Area();
    public IntValueV12x dataLength = new IntValueV12x();
    public IntValueV12x frameRate = new IntValueV12x();
    public IntValueV12x quality = new IntValueV12x();
    public Format format = new Format();
    /**
     * Null until filled; dataLength gives the byte count expected in it.
     */
    public byte[] data;

    /**
     * Position and size of the frame.
     */
    public static class Area {
        public IntValueV12x x = new IntValueV12x();
        public IntValueV12x y = new IntValueV12x();
        public IntValueV12x width = new IntValueV12x();
        public IntValueV12x height = new IntValueV12x();
    }

    /**
     * Pixel format and compression of the data.
     */
    public static class Format {
        /**
         * Endianness, pixel format and compression are plain ints starting at 0; only the colour
         * depth uses the encoded integer.
         */
        public int pixelEndianness;
        public int pixelFormat;
        public IntValueV12x colorDepth = new IntValueV12x();
        public int compression;
    }
}
