/*
 * A type 28 packet of the 2.0.x protocol that puts a frame header type before the stream and
 * carries its frames as FrameV20x.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Frame stream of the 2.0.x protocol.
 */
public class FrameStreamPacketV20x extends Packet2 {
    public static final int TYPE = 28;

    /**
     * Uses the same 1.2.x integer encoding as the stream's count.
     */
    public IntValueV12x frameHeaderType = new IntValueV12x();
    public FrameStream frameStream = new FrameStream();

    /**
     * The frames with their count.
     */
    public static class FrameStream {
        public IntValueV12x frameCount = new IntValueV12x();
        public FrameV20x[] frames = new FrameV20x[0];
    }

    public FrameStreamPacketV20x() {
        super(TYPE);
    }
}
