/*
 * Maps the two status strings of version 2 messages to constants and back.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Status of a protocol version 2 message.
 */
public enum MessageStatus implements ProtocolValue {
    OK("OK"),

    NOK("NOK");

    private final String name;

    MessageStatus(final String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * @return The status for the given name or null if there is none.
     */
    public static MessageStatus fromName(final String name) {
        // Scans both values in order. A null or unknown name returns null and does not throw,
        // because equals is called on the constant's own name.
        for (MessageStatus status : values()) {
            if (status.name.equals(name)) {
                return status;
            }
        }
        return null;
    }
}
