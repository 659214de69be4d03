/*
 * Packet type 33 holds a Layout: a count field followed by the key entries.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Positions of the client's soft keys on the screen.
 */
public class KeyLayoutPacket extends Packet {
    public static final int TYPE = 33;

    public Layout layout = new Layout();

    /**
     * Up to 10 keys.
     */
    public static class Layout {
        public IntField count = new IntField();
        /**
         * The entries start as an empty array, and their number is kept apart from the count
         * field, so the two must be kept in step by whoever fills them.
         */
        public KeyLayoutEntry[] entries = new KeyLayoutEntry[0];
    }

    public KeyLayoutPacket() {
        super(TYPE);
    }
}
