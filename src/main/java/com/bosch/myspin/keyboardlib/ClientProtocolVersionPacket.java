/*
 * Data holder for the type 1 packet on the Packet2 base; the nested Version groups major, minor
 * and build as IntField objects created with the packet, so none is null.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Protocol version requested by a 2.0.x client.
 */
public class ClientProtocolVersionPacket extends Packet2 {
    public static final int TYPE = 1;

    public Version version = new Version();

    /**
     * Protocol version requested by the client.
     */
    public static class Version {
        public IntField major = new IntField();
        public IntField minor = new IntField();
        public IntField build = new IntField();
    }

    public ClientProtocolVersionPacket() {
        super(TYPE);
    }
}
