/*
 * Packet2 with the phone's supported versions, source device type and platform name. The
 * constructor passes TYPE. minors starts as an empty array rather than null, so a packet that has
 * not been filled lists no minor versions.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Phone init data; has the same type as the client init.
 */
public class ServerInitPacket extends Packet2 {
    public static final int TYPE = 11;

    public SupportedVersions supportedVersions = new SupportedVersions();
    public int sourceDeviceType;
    public StringField platformName = new StringField();

    /**
     * Supported protocol versions: a major version and its minor versions.
     */
    public static class SupportedVersions {
        public IntField major = new IntField();
        public int[] minors = new int[0];
    }

    public ServerInitPacket() {
        super(TYPE);
    }
}
