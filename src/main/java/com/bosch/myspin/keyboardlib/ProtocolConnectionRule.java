/*
 * Defines the top rule of the analytics rule chain for PROTOCOL_CONNECTION START and STOP events;
 * it has no parent, hands over to AppRegistrationRule as next rule, and leaves event handling to
 * the base execute.
 */
package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent;
import com.bosch.myspin.serverimpl.service.analytics.AnalyticsEventGroup;
import com.bosch.myspin.serverimpl.service.analytics.AnalyticsEventType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * {@link AnalyticsEventRule} which handles all events connected to {@link AnalyticsEventGroup#PROTOCOL_CONNECTION} group of events.
 */
public class ProtocolConnectionRule extends AnalyticsEventRule {

    /** {@inheritDoc} */
    @Override
    public AnalyticsEventGroup getEventGroup() {
        return AnalyticsEventGroup.PROTOCOL_CONNECTION;
    }
    /** {@inheritDoc} */
    @Override
    public AnalyticsEventRule getNextRule() {
        return new AppRegistrationRule();
    }
    /** {@inheritDoc} */
    @Override
    public Set<AnalyticsEventType> getSupportedTypes() {
        // A new set is built on each call, so a caller changing it does not affect later calls.
        Set<AnalyticsEventType> supportedTypes = new HashSet<AnalyticsEventType>(
                Arrays.asList(AnalyticsEventType.START, AnalyticsEventType.STOP));
        return supportedTypes;
    }
    /** {@inheritDoc} */
    @Override
    public List<AnalyticsEvent> execute(final AnalyticsEvent event, final List<AnalyticsEvent> events) {
        return super.execute(event, events);
    }
    /** {@inheritDoc} */
    @Override
    public AnalyticsEventRule getParentRule() {
        // Null marks this as the top of the chain; AppRegistrationRule names this class as its own
        // parent.
        return null;
    }
}
