package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent;
import com.bosch.myspin.serverimpl.service.analytics.AnalyticsEventGroup;
import com.bosch.myspin.serverimpl.service.analytics.AnalyticsEventType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * {@link AnalyticsEventRule} which handles all {@link AnalyticsEvent}s connected
 * to {@link AnalyticsEventGroup#APP_REGISTRATION} group of events.
 */
public class AppRegistrationRule extends AnalyticsEventRule {

    /** {@inheritDoc} */
    @Override
    public AnalyticsEventGroup getEventGroup() {
        return AnalyticsEventGroup.APP_REGISTRATION;
    }

    /** {@inheritDoc} */
    @Override
    public AnalyticsEventRule getParentRule() {
        // A new rule instance is returned on every call.
        return new ProtocolConnectionRule();
    }

    /** {@inheritDoc} */
    @Override
    public AnalyticsEventRule getNextRule() {
        return new AppVisibilityRule();
    }

    /** {@inheritDoc} */
    @Override
    public Set<AnalyticsEventType> getSupportedTypes() {
        Set<AnalyticsEventType> supportedTypes = new HashSet(Arrays.asList(
                AnalyticsEventType.START, AnalyticsEventType.STOP));
        return supportedTypes;
    }

    /**
     * Executes this rule on an incoming {@link AnalyticsEvent}.
     *
     * @param event the incoming {@link AnalyticsEvent} that has to be handled by this rule
     */
    @Override
    public List<AnalyticsEvent> execute(final AnalyticsEvent event, final List<AnalyticsEvent> events) {
        List<AnalyticsEvent> eventsToSend = super.execute(event, events);
        // An empty result from super.execute means the event was rejected, so it is passed on
        // unchanged.
        if (eventsToSend.isEmpty()) return eventsToSend;
        if (AnalyticsEventType.STOP.equals(event.getType())) {
            // no need to check parent, its correctness was already guaranteed by super.execute()
            return eventsToSend;
        }
        String parentGroupId = getOpenGroupId(event, events, false);
        // The parent id is set on the event even when it is null.
        event.setParentGroupId(parentGroupId);
        // Unlike AppVisibilityRule, this rule does not create a missing parent. A START without an
        // open PROTOCOL_CONNECTION group is dropped.
        if (parentGroupId == null) {
            // no parent found - discard the Analytics event
            MySpinLogger.logDebug(MySpinLogger.LogCategory.AnalyticsData,
                    "AnalyticsEventAppRegistrationRule/execute, " + String.format("event: %s | parent could not be found, dropping event.", event));
            return Collections.emptyList();
        }
        return eventsToSend;
    }
}
