package com.bosch.myspin.keyboardlib;

/**
 * JSON data exception, which is thrown, when the data transfered is no know message type.
 */
public class UnknownMessageTypeException extends ProtocolException {
    /**
     * The unknown message type.
     */
    private String mUnknownType;

    /**
     * Constructor for the {@link UnknownMessageTypeException}.
     * @param message the error message
     * @param json the JSON Data which could not be processed
     * @param unknownType the message type which is unknown to the parser
     */
    public UnknownMessageTypeException(final String message, final String json, final String unknownType) {
        // The message type is kept apart from the raw JSON so callers can read it through
        // getUnknownType().
        super(message, json, "The message type is unknown.");
        mUnknownType = unknownType;
    }

    /**
     * Get the unknown message type.
     * @return the unknown message type
     */
    public final String getUnknownType() {
        return mUnknownType;
    }

    @Override
    public String toString() {
        // Appends the unknown type to the superclass text; a null type prints as "null".
        return super.toString() + " unknownType: " + mUnknownType;
    }
}
