/*
 * A packet of type 39 that carries the client's block mode in mode.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Block mode of the client.
 */
public class BlockModePacket extends Packet {
    public static final int TYPE = 39;

    public int mode;

    public BlockModePacket() {
        super(TYPE);
    }
}
