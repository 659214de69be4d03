// Stands in for the cloud client library's analytics service configuration (com.bosch.softtec.cloud.client.sdk.myspin.analytics).
package com.bosch.softtec.cloud.client.sdk.myspin.analytics;

import com.bosch.myspin.keyboardlib.ConfigSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings for the AnalyticsService: whether events may be transmitted, the region they are
 * reported for, whether events left open are closed when the service stops, and events to send
 * as soon as the service is active.
 */
public class AnalyticsServiceConfig implements ConfigSource {

    private final boolean updateAllowed;
    private final String regionId;
    private boolean closeOpenEvents;
    private final List<AnalyticsEvent> events = new ArrayList<>();

    public AnalyticsServiceConfig(boolean updateAllowed, String regionId) {
        this.updateAllowed = updateAllowed;
        this.regionId = regionId;
    }

    public boolean isUpdateAllowed() {
        return updateAllowed;
    }

    public String getRegionId() {
        return regionId;
    }

    public boolean isCloseOpenEvents() {
        return closeOpenEvents;
    }

    public void setCloseOpenEvents(boolean closeOpenEvents) {
        this.closeOpenEvents = closeOpenEvents;
    }

    /** Adds an event that the service sends once it is active. */
    public void addEvent(AnalyticsEvent event) {
        events.add(event);
    }

    List<AnalyticsEvent> getEvents() {
        return events;
    }
}
