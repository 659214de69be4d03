/*
 * A type 26 packet whose body lists rectangles of changed screen content with their count; the
 * array starts empty.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Screen content of the phone in rectangles.
 */
public class FrameUpdatePacket extends Packet {
    public static final int TYPE = 26;

    public Body body = new Body();

    /**
     * The rectangles with their count.
     */
    public static class Body {
        /**
         * Kept separately from rectangles.length.
         */
        public IntField rectangleCount = new IntField();
        public FrameRectangle[] rectangles = new FrameRectangle[0];
    }

    public FrameUpdatePacket() {
        super(TYPE);
    }
}
