package com.bosch.myspin.keyboardlib;

/**
 * Type thrown when a problem occurs parsing the contents of an IVI message.
 */
public class JsonParseException extends ProtocolException {
    /**
     * The parser's detail and the raw input are kept; the third text is a fixed summary.
     */
    public JsonParseException(final String message, final String rawMessage) {
        super(message, rawMessage, "The Json message couldn't be parsed.");
    }
}
