/*
 * Tells whether an analytics event opens a period, closes it or marks a single moment.
 */
package com.bosch.myspin.serverimpl.service.analytics;

/**
 * What an analytics event marks: the start or the stop of a period, or a single moment.
 */
public enum AnalyticsEventType {
    START,
    STOP,
    SINGULAR
}
