/*
 * Data holder for the type 12 packet on the older Packet base; command is its single raw int.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Phone configuration sent when the runtime begins (command 1).
 */
public class ConfigPacket extends Packet {
    public static final int TYPE = 12;

    public int command;

    public ConfigPacket() {
        super(TYPE);
    }
}
