package com.bosch.myspin.keyboardlib;

/**
 * JSON data exception, which is thrown, when there was an error creating the JSON object.
 */
public class JsonObjectCreationException extends ProtocolException {
    /**
     * Constructor for the {@link JsonObjectCreationException}.
     * @param message the error message
     * @param json    the JSON data which could not be processed
     */
    public JsonObjectCreationException(final String message, final IviMessage json) {
        // A null message is passed on as an empty string, so the superclass always receives
        // non-null JSON text.
        super(message, json == null ? "" : json.toString(), "The JSONObject couldn't be created.");
    }
}
