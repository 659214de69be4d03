// Stands in for the cloud client library's analytics event property (com.bosch.softtec.cloud.client.sdk.myspin.analytics).
package com.bosch.softtec.cloud.client.sdk.myspin.analytics;

/**
 * A key/value pair attached to an analytics event.
 */
public class AnalyticsEventProperty {

    private final String key;
    private final String value;

    public AnalyticsEventProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
