package com.bosch.myspin.launcherlib.internal.cloud.analytics;

/**
 * Local binder interface of the {@link AnalyticsTransmitterService}: the launcher hands its own
 * analytics events to the service through it.
 */
public interface AnalyticsTransmitter {

    /**
     * Passes an event of the launcher on to the analytics cloud.
     *
     * @param event the event to send.
     */
    void onAnalyticsCloudEvent(AnalyticsEvent event);
}
