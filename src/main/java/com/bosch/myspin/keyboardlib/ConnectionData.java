/*
 * Data holder for the type 1 packet on the PacketV11x base; its nested Version keeps major, minor
 * and build as IntValueV11x objects created with the packet.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Protocol version requested by a 1.1.x client.
 */
public class ConnectionData extends PacketV11x {
    public static final int TYPE = 1;

    public Version version = new Version();

    /**
     * Protocol version requested by the client.
     */
    public static class Version {
        public IntValueV11x major = new IntValueV11x();
        public IntValueV11x minor = new IntValueV11x();
        public IntValueV11x build = new IntValueV11x();
    }

    public ConnectionData() {
        super(TYPE);
    }
}
