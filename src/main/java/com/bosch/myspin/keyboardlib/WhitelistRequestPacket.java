/*
 * Packet2 of type 74 wrapping a WhitelistPacket, created with an empty entry list.
 */
package com.bosch.myspin.keyboardlib;

/**
 * The whitelist of apps sent to the client.
 */
public class WhitelistRequestPacket extends Packet2 {
    public static final int TYPE = 74;

    public WhitelistPacket whitelist = new WhitelistPacket();

    public WhitelistRequestPacket() {
        super(TYPE);
    }
}
