/*
 * Packet of type 14 with a sample rate field, a server name, a counted list of capability values
 * and configuration flags, all set through public fields.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Phone capabilities sent when the runtime begins.
 */
public class CapabilitiesPacket extends Packet {
    public static final int TYPE = 14;

    public int sampleRateFlags;
    public StringField serverName = new StringField();
    public StaticCapabilities staticCapabilities = new StaticCapabilities();
    public PlainwareConfig plainwareConfig = new PlainwareConfig();

    /**
     * Capability values with their count.
     */
    public static class StaticCapabilities {
        public CountField count = new CountField();
        /**
         * Starts empty, so the packet holds an array even when no values are set.
         */
        public int[] values = new int[0];
    }

    /**
     * Configuration flags.
     */
    public static class PlainwareConfig {
        public int flags;
    }

    public CapabilitiesPacket() {
        super(TYPE);
    }
}
