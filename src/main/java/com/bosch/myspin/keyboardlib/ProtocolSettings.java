/*
 * Abstract link handler of a protocol stack. The transport calls onConnectionEstablished, or
 * onConnectionReestablished after an interruption, and passes every received chunk to the Receiver
 * that call returned. onConnectionClosed ends the link. A new Receiver comes back on each
 * (re)establish, so the transport must use the one returned by the latest call.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Connection handler of a protocol stack: the transport reports the link's life cycle here and
 * hands each received byte to the returned {@link Receiver}.
 */
public abstract class ProtocolSettings {

    /**
     * Kind of the link to the client.
     */
    public enum ConnectionType {
        /**
         * ACCESSORY and NETWORK are passed together with the separate usb flag and are not derived
         * from it here.
         */
        ACCESSORY, NETWORK
    }

    /**
     * Takes the bytes received from the client, in order.
     */
    public interface Receiver {
        void onDataReceived(byte[] data, int length);
    }

    /**
     * The link is up; the stack begins its protocol.
     *
     * @param type the kind of link
     * @param usb  whether the link is a USB accessory
     * @return where the received bytes go
     */
    public abstract Receiver onConnectionEstablished(ConnectionType type, boolean usb);

    /**
     * The link is up again after an interruption.
     */
    public abstract Receiver onConnectionReestablished(ConnectionType type, boolean usb);

    /**
     * The link is closed.
     */
    public abstract void onConnectionClosed();
}
