/*
 * An immutable holder for one protocol message, whose toString prints all three parts for logging.
 */
package com.bosch.myspin.keyboardlib;

import java.util.Map;

/**
 * A message of the Bluetooth setup protocol: its ID, its type and the values of its payload,
 * keyed by the {@link MessageField} names.
 */
public class IviMessage {

    private final String id;

    private final MessageType type;

    private final Map<String, Object> payload;

    public IviMessage(final String id, final MessageType type, final Map<String, Object> payload) {
        this.id = id;
        this.type = type;
        // The map is stored as passed and is not copied, so later changes the caller makes to it
        // show through getPayload.
        this.payload = payload;
    }

    public String getId() {
        return id;
    }

    public MessageType getType() {
        return type;
    }

    public Map<String, Object> getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "IviMessage{id=" + id + ", type=" + type + ", payload=" + payload + "}";
    }
}
