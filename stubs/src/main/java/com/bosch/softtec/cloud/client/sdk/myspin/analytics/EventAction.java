// Stands in for the cloud client library's analytics event actions (com.bosch.softtec.cloud.client.sdk.myspin.analytics).
package com.bosch.softtec.cloud.client.sdk.myspin.analytics;

/**
 * Whether an event opens a group, closes it, or stands alone.
 */
public enum EventAction {
    START, STOP, SINGULAR
}
