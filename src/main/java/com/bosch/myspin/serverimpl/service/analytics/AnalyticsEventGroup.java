/*
 * Names the three nesting levels an analytics event can belong to; each event pairs one of them
 * with an AnalyticsEventType.
 */
package com.bosch.myspin.serverimpl.service.analytics;

/**
 * The groups of analytics events, from the root down: a protocol connection holds app
 * registrations, an app registration holds the periods the app is visible.
 */
public enum AnalyticsEventGroup {
    PROTOCOL_CONNECTION,
    APP_REGISTRATION,
    APP_VISIBILITY
}
