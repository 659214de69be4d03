/*
 * Packet of type 33 holding a touch count and an array of touch points, both starting empty.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Touch points of the client.
 */
public class MultiTouchPacket extends Packet2 {
    public static final int TYPE = 33;

    public Touches touches = new Touches();

    /**
     * The touch points with their count.
     */
    public static class Touches {
        public IntField count = new IntField();
        /**
         * Starts as an empty array. The count is a separate field and is not tied to the array's
         * length here.
         */
        public TouchPointField[] points = new TouchPointField[0];
    }

    public MultiTouchPacket() {
        super(TYPE);
    }
}
