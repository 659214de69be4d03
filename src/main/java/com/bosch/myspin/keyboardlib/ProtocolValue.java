package com.bosch.myspin.keyboardlib;

/**
 * A value that is sent by its name in the Bluetooth setup protocol.
 */
public interface ProtocolValue {

    /**
     * @return The name used in the protocol messages.
     */
    String getName();
}
