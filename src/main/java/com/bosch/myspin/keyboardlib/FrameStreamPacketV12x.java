/*
 * A type 28 packet of the 1.2.x protocol; its stream holds a frame count field and an array that
 * starts empty.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Frame stream of the 1.2.x protocol.
 */
public class FrameStreamPacketV12x extends PacketV12x {
    public static final int TYPE = 28;

    public FrameStream frameStream = new FrameStream();

    /**
     * The frames with their count.
     */
    public static class FrameStream {
        /**
         * Not tied to frames.length by this class.
         */
        public IntValueV12x frameCount = new IntValueV12x();
        public FrameV12x[] frames = new FrameV12x[0];
    }

    public FrameStreamPacketV12x() {
        super(TYPE);
    }
}
