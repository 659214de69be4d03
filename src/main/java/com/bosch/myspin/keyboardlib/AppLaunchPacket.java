/*
 * Packet carrying an app id and an integer status, tagged with TYPE through the Packet2
 * constructor.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Result of an app start asked for by the client.
 */
public class AppLaunchPacket extends Packet2 {
    public static final int TYPE = 78;

    public StringField appId = new StringField();
    public int status;

    public AppLaunchPacket() {
        super(TYPE);
    }
}
