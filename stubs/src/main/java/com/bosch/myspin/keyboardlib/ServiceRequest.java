// Stands in for the cloud client library's request type (cloud client core).
package com.bosch.myspin.keyboardlib;

/**
 * A request body for one cloud service, addressed by its extension (e.g. "whitelist",
 * "fileservice"), which the client appends to the endpoint URL.
 */
public class ServiceRequest {

    private final byte[] body;
    private final String extension;

    public ServiceRequest(byte[] body, String extension) {
        this.body = body;
        this.extension = extension;
    }

    public byte[] getBody() {
        return body;
    }

    public String getExtension() {
        return extension;
    }
}
