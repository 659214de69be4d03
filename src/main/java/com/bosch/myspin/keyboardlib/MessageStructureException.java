package com.bosch.myspin.keyboardlib;

/**
 * Type thrown when the structure of the Json doesn't match the specification for a given protocol
 * version.
 * Not thrown when a message type cannot be determined, this case has its own exception:
 * {@link UnknownMessageTypeException}.
 */
public class MessageStructureException extends ProtocolException {
    /**
     * Also thrown when a field is present but holds the wrong JSON type.
     */
    public MessageStructureException(final String message, final String rawMessage) {
        super(message, rawMessage, "The message doesn't have the correct structure.");
    }
}
