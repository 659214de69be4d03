// Stands in for the cloud client library's analytics event types (com.bosch.softtec.cloud.client.sdk.myspin.analytics).
package com.bosch.softtec.cloud.client.sdk.myspin.analytics;

/**
 * What an analytics event is about.
 */
public enum EventType {
    PROTOCOL_CONNECTION, APP_REGISTRATION, APP_VISIBILITY, LAUNCHER_VISIBILITY, VIEW, USER_ACTION
}
