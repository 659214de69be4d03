// Stands in for the cloud client library's whitelist request struct (cloud client core).
package com.bosch.myspin.keyboardlib;

/**
 * Body of a whitelist update request: the whitelist name, the revision the client holds
 * (0 for none) and the client information.
 */
public class WhitelistRequestBody implements ThriftStruct<WhitelistRequestBody, String> {

    private String name;
    private long revision;
    private ClientInfo clientInfo;

    public void setName(String name) {
        this.name = name;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }
}
