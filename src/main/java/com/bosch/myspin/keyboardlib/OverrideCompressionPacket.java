/*
 * Client packet of type 23 whose payload is only compressionType, one big-endian 4-byte int.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Compression asked for by the client; answered by {@link OverrideCompressionAckPacket}.
 */
public class OverrideCompressionPacket extends Packet2 {
    public static final int TYPE = 23;

    public int compressionType;

    public OverrideCompressionPacket() {
        super(TYPE);
    }
}
