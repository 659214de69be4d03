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
 * {@link AnalyticsEventRule} which handles all events connected to {@link AnalyticsEventGroup#APP_VISIBILITY} group of events.
 * <p>
 * Whenever an {@link AnalyticsEventGroup#APP_VISIBILITY} START event has no valid parent, an
 * {@link AnalyticsEventGroup#APP_REGISTRATION} START event is generated automatically. While a previous
 * {@link AnalyticsEventGroup#APP_VISIBILITY} group was not closed but a new {@link AnalyticsEventGroup#APP_VISIBILITY}
 * START event is received, the last {@link AnalyticsEventGroup#APP_VISIBILITY} group will be closed by generating
 * a STOP event for that group.
 * </p>
 */
public class AppVisibilityRule extends AnalyticsEventRule {

    private static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.AnalyticsData;

    /** {@inheritDoc} */
    @Override
    public AnalyticsEventGroup getEventGroup() {
        return AnalyticsEventGroup.APP_VISIBILITY;
    }
    /** {@inheritDoc} */
    @Override
    public AnalyticsEventRule getParentRule() {
        return new AppRegistrationRule();
    }
    /** {@inheritDoc} */
    @Override
    public AnalyticsEventRule getNextRule() {
        // null marks the end of the rule chain.
        return null;
    }
    /** {@inheritDoc} */
    @Override
    public Set<AnalyticsEventType> getSupportedTypes() {
        Set<AnalyticsEventType> supportedTypes = new HashSet<AnalyticsEventType>(
                Arrays.asList(AnalyticsEventType.START, AnalyticsEventType.STOP));
        return supportedTypes;
    }

    /**
     * Executes this rule on an incoming {@link AnalyticsEvent}.
     *
     * @param newEvent the incoming {@link AnalyticsEvent} that has to be handled by this rule
     */
    @Override
    public List<AnalyticsEvent> execute(final AnalyticsEvent newEvent, final List<AnalyticsEvent> events) {
        List<AnalyticsEvent> eventsToSend = super.execute(newEvent, events);

        if (eventsToSend.isEmpty()) return eventsToSend;

        // A STOP skips both the auto-close step and the parent step. This also keeps the recursive
        // STOP call below from recursing further.
        if (AnalyticsEventType.STOP.equals(newEvent.getType())) return eventsToSend;

        // Check wether there's a still open START for APP_VISIBILITY (last APP_VISIBILITY group was not closed)
        AnalyticsEvent unclosedStart = findUnclosedStart(events);

        // If there's and still open START for APP_VISIBILITY try to close automatically by generating appropriate STOP
        // to the still open APP_VISIBILITY group
        if (unclosedStart != null) {
            MySpinLogger.logDebug(logCategory, "AnalyticsEventAppVisibilityRule/execute, will automatically create STOP event for still open START");

            AnalyticsEvent stopEvent = new AnalyticsEvent(getEventGroup(),
                    AnalyticsEventType.STOP, unclosedStart.getSubGroup());
            stopEvent.setAppId(unclosedStart.getAppId());
            stopEvent.setAppInfo(unclosedStart.getAppInfo());
            // The generated STOP takes the new event's timestamp, so the old group ends exactly
            // when the new one starts.
            stopEvent.setTimestamp(newEvent.getTimestamp());

            List<AnalyticsEvent> eventsForStop = execute(stopEvent, events);
            if (eventsForStop.size() == 0) {
                MySpinLogger.logDebug(logCategory, "AnalyticsEventAppVisibilityRule/execute, "
                        + String.format("event: %s | STOP event for the previous visible app could not be created.",
                        newEvent));
                // If the old group cannot be closed, the new START is dropped as well.
                return Collections.emptyList();
            }
            else {
                MySpinLogger.logDebug(logCategory,
                        "AnalyticsEventAppVisibilityRule/execute, " + String.format(
                                "event: %s | previous visible app group was closed (a STOP event was generated).",
                                newEvent));
                // The STOP is inserted at index 0 so that closing the old group comes before the
                // new START.
                eventsToSend.addAll(0, eventsForStop);
            }
        }
        // If the event doesn't have a valid APP_REGISTRATION parent, a new APP_REGISTRATION group will be created
        String parentGroupId = getOpenGroupId(newEvent, events, true);

        if (parentGroupId == null) {
            MySpinLogger.logDebug(logCategory, "AnalyticsEventAppVisibilityRule/execute, " + String.format(
                    "event: %s | no parent found for new visible app, generating a new parent).", newEvent));
            // there is no parent event therefore a new parent has to be generated here
            AnalyticsEvent parentEvent = new AnalyticsEvent(getParentRule().getEventGroup(),
                    AnalyticsEventType.START, newEvent.getSubGroup());
            parentEvent.setAppId(newEvent.getAppId());
            parentEvent.setTimestamp(newEvent.getTimestamp());
            parentEvent.setAppInfo(newEvent.getAppInfo());

            // The generated parent START goes through the parent rule's own checks. Its events are
            // appended after the new START.
            List<AnalyticsEvent> eventsForNewParent = getParentRule().execute(parentEvent, events);
            if (eventsForNewParent.isEmpty()) {
                // the parent could not be created - discard the Analytics event
                return Collections.emptyList();
            }

            eventsToSend.addAll(eventsForNewParent);
            // The group id is read only after the parent rule has run on parentEvent.
            parentGroupId = parentEvent.getGroupId();
        }
        newEvent.setParentGroupId(parentGroupId);
        return eventsToSend;
    }
}
