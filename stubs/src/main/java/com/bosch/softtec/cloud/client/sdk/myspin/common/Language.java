// Stands in for the cloud client library's language type (com.bosch.softtec.cloud.client.sdk.myspin.common.Language).
package com.bosch.softtec.cloud.client.sdk.myspin.common;

/**
 * A language, named by its ISO 639 code.
 */
public class Language {

    private final String isoCode;

    public Language(String isoCode) {
        this.isoCode = isoCode;
    }

    public String getIsoCode() {
        return isoCode;
    }

    @Override
    public String toString() {
        return isoCode;
    }
}
