package com.bosch.myspin.keyboardlib;

/**
 * Exception for incoming/received messages, which the protocol doesn't support.
 */
public class UnsupportedMessageException extends ProtocolException {
    /**
     * The message type.
     */
    private final MessageType mMessageType;

    /**
     * Constructor of the {@link UnsupportedMessageException}.
     * @param message the error message
     * @param messageType the message type, which is not supported by the protocol
     */
    public UnsupportedMessageException(final String message, final MessageType messageType) {
        // No raw data is available for this case, so an empty string is passed as the JSON text.
        super(message, "", "The message is not supported by the protocol");
        mMessageType = messageType;
    }

    @Override
    public String toString() {
        // Appends the message type to the superclass text; a null type prints as "null".
        return super.toString() + " type: " + mMessageType;
    }
}
