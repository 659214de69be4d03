/*
 * A type 1 packet holding the requested version as three integer fields: major, minor and build.
 */
package com.bosch.myspin.keyboardlib;

/**
 * First packet of every client: the protocol version it asks for. The handshake reads it
 * for every protocol version, so all versions start with this layout.
 */
public class HandshakeRequestPacket extends Packet {
    public static final int TYPE = 1;

    public Version version = new Version();

    /**
     * Protocol version requested by the client.
     */
    public static class Version {
        /**
         * E.g. a request for 1.2.0 carries major 1, minor 2 and build 0.
         */
        public IntField major = new IntField();
        public IntField minor = new IntField();
        public IntField build = new IntField();
    }

    public HandshakeRequestPacket() {
        super(TYPE);
    }
}
