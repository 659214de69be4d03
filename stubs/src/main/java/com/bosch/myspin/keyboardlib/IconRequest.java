// Stands in for the cloud client library's file request struct (cloud client core).
package com.bosch.myspin.keyboardlib;

/**
 * Body of a file service request: one file of a whitelist (or of the news), by name.
 */
public class IconRequest implements ThriftStruct<IconRequest, String> {

    private final String name;
    private final String fileName;
    private final ClientInfo clientInfo;

    public IconRequest(String name, String fileName, ClientInfo clientInfo) {
        this.name = name;
        this.fileName = fileName;
        this.clientInfo = clientInfo;
    }

    public byte[] toBytes() throws ThriftException {
        return StructSerializer.serialize(this);
    }
}
