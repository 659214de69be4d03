/*
 * Packet of the 1.2.x family that carries the client's requested protocol version as three
 * separate IntValueV12x parts. The parts are created with the packet, so they are never null. The
 * constructor passes TYPE to PacketV12x.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Protocol version requested by a 1.2.x client.
 */
public class ProtocolVersionPacketV12x extends PacketV12x {
    public static final int TYPE = 1;

    public Version version = new Version();

    /**
     * Protocol version requested by the client.
     */
    public static class Version {
        public IntValueV12x major = new IntValueV12x();
        public IntValueV12x minor = new IntValueV12x();
        public IntValueV12x build = new IntValueV12x();
    }

    public ProtocolVersionPacketV12x() {
        super(TYPE);
    }
}
