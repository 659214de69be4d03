// Stands in for the cloud client library's whitelist reader (cloud client core).
package com.bosch.myspin.keyboardlib;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Reads whitelists sent by the cloud. They come in the JSON form of the bundled whitelist
 * (see WhitelistParser), with "responseInfo" carrying the status of the update.
 */
public class BaseWhitelistHandler {

    /**
     * Reads the bytes into the given whitelist.
     *
     * @throws ThriftException if the bytes are no whitelist
     */
    public static void deserialize(byte[] bytes, Whitelist target) throws ThriftException {
        Whitelist read;
        try {
            read = WhitelistParser.parseWhitelist(new ByteArrayInputStream(bytes));
        } catch (IOException | RuntimeException e) {
            throw new ThriftException("Couldn't read whitelist: " + e.getMessage(), e);
        }
        target.setStructInfo(read.getStructInfo());
        target.setResponseInfo(read.getResponseInfo());
        target.setUpdatedApps(read.getUpdatedApps());
        target.setRegionLists(read.getRegionLists());
        target.setLastUpdated(read.getLastUpdated());
        target.setCategories(read.getCategories());
        target.setWhitelistName(read.getWhitelistName());
        target.setCustomer(read.getCustomer());
    }
}
