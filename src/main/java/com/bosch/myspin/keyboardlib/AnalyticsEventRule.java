package com.bosch.myspin.keyboardlib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Analytics rule engine rule base for a specific analytics event group.
 * <p>
 * Event specific rules are basically build on three constants which be found as abstract methods:
 * {@link AnalyticsEventRule#getEventGroup()} which implicates the represented event group of a rule instance,
 * {@link AnalyticsEventRule#getSupportedTypes()} which defines the supported analytics event types of the rule event
 * group
 * and {@link AnalyticsEventRule#getNextRule()} which defines the next rule for hierarchical event structures.
 */
public abstract class AnalyticsEventRule {
    /* The log category of the current class */
    private final static MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.AnalyticsData;

    /**
     * Returns the analytics event group of this rule.
     *
     * @return the analytics event group. See {@link com.bosch.myspin.serverimpl.service.analytics.AnalyticsEventGroup}
     * for details about the supported event groups.
     */
    public abstract com.bosch.myspin.serverimpl.service.analytics.AnalyticsEventGroup getEventGroup();

    /**
     * Returns the parent rule this one is dependent on or null if the rule doesn't have parent rule.
     *
     * @return an instance of the parent analytics rule.
     */
    public abstract AnalyticsEventRule getParentRule();

    /**
     * Returns the next rule of this event group in a hierarchical sense.
     * <p>
     * The STOP events which are generated for unclosed START events are handed off to the rule returned here.
     *
     * @return next rule of a given rule or null if there is no hierarchical child event relationship.
     */
    public abstract AnalyticsEventRule getNextRule();

    /**
     * Returns the list of supported event types of a given rule. Every {@link AnalyticsEventRule} instance registered
     * to the {@link AnalyticsRuleEngine} defines a set of supported event types.
     *
     * @return the set of supported event types of the given rule. See
     * {@link com.bosch.myspin.serverimpl.service.analytics.AnalyticsEventType} for details about supported types.
     */
    public abstract Set<com.bosch.myspin.serverimpl.service.analytics.AnalyticsEventType> getSupportedTypes();

    /**
     * Executes the given analytics event rule, looks up for existing case of the given event and returns a
     * list of closing events if it's required and optional close events for hierarchical event structures.
     * <p>The local event list is sorted by time but not modified otherwise. The returned list holds the generated
     * STOP events followed by the given event, or is empty if the given event is dropped.</p>
     *
     * @param event         the current analytics event
     * @param localEventList the current available and unclosed local event list of analytics event.
     * @return a list of start or stop events.
     */
    public List<com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent> execute(com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent event,
            List<com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent> localEventList) {
        // Sorts the caller's list in place, oldest first, so the scans below find the most recent
        // related START and STOP last. Every event already in the list must have a non-null time,
        // or the comparator throws.
        Collections.sort(localEventList, new EventTimeComparator());
        // Only root-level events are accepted: no parent id, no root id, a type this rule
        // supports, and a time. Anything else gives an empty list and nothing is stored or sent.
        if (event.getParentId() != null || event.getRootId() != null
                || (!getSupportedTypes().contains(event.getType()))
                || event.getTime() == null) {
            MySpinLogger.log(logCategory, String.format("AnalyticsEventRule/execute, event: %s | has invalid parameter, "
                    + "dropping event", event));
            return Collections.emptyList();
        }

        // relatedEvent and lastEvent end up as the latest related START and STOP, because the list
        // is in time order.
        com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent lastEvent = null, relatedEvent = null;
        // Equal counts mean every related START has been closed. For example, 2 STARTs and 1 STOP
        // leave one START open.
        int startCount = 0, stopCount = 0;
        for (com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent localEvent : localEventList) {
            if (localEvent.isRelatedTo(event)) {
                if (com.bosch.myspin.serverimpl.service.analytics.AnalyticsEventType.START.equals(localEvent.getType())) {
                    relatedEvent = localEvent;
                    startCount++;
                } else if (com.bosch.myspin.serverimpl.service.analytics.AnalyticsEventType.STOP.equals(localEvent.getType())) {
                    lastEvent = localEvent;
                    stopCount++;
                }
            }
        }

        if (com.bosch.myspin.serverimpl.service.analytics.AnalyticsEventType.START.equals(event.getType())) {
            // A START is accepted only when no related START is still open.
            if (startCount != stopCount) {
                MySpinLogger.log(logCategory, String.format("AnalyticsEventRule/execute, event: %s | open START " +
                                "for event already exists, dropping event", event));
                return Collections.emptyList();
            }
            // A START timed before the most recent related STOP is out of order and is dropped.
            if (lastEvent != null && event.getTime().before(lastEvent.getTime())) {
                MySpinLogger.log(logCategory, String.format("AnalyticsEventRule/execute, event: %s | before last STOP, " +
                        "dropping event", event));
                return Collections.emptyList();
            }
            // Each accepted START opens a new group with a random id.
            event.setGroupId(UUID.randomUUID().toString());
        }
        if (com.bosch.myspin.serverimpl.service.analytics.AnalyticsEventType.STOP.equals(event.getType())) {
            // A STOP needs at least one open START. A second STOP for the same START is dropped
            // here.
            if (startCount <= stopCount) {
                MySpinLogger.log(logCategory, String.format("AnalyticsEventRule/execute, event: %s | no open START found," +
                                " dropping event", event));
                return Collections.emptyList();
            }
            // A STOP must not be earlier than the START it closes.
            if (relatedEvent != null && event.getTime().before(relatedEvent.getTime())) {
                MySpinLogger.log(logCategory, String.format("AnalyticsEventRule/execute, event: %s | before last START, " +
                        "dropping event", event));
                return Collections.emptyList();
            }
            // The STOP takes its ids from the most recent related START.
            if (relatedEvent != null) {
                event.setGroupId(relatedEvent.getParentId());
                event.setRootId(relatedEvent.getRootId());
            }
        }

        // Generated STOP events come before the event itself, so the engine stores and sends them
        // first.
        List<com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent> list = new ArrayList<com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent>(
                generateStopEvents(event, localEventList));
        list.add(event);

        return list;
    }

    /**
     * Collects unclosed events and returns a list containing hierarchical (next rules) or
     * parent rule relations.
     *
     * @param event         the current analytics event
     * @param localEventList the local event list of analytics data to
     *                      collect collect unclosed and hierarchical events.
     * @return a list of generated STOP events related to their START event, as returned by the next rule.
     */
    private List<com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent> generateStopEvents(com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent event,
            List<com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent> localEventList) {
        // Walks the time-sorted list and keeps the matching STARTs. Each matching STOP removes the
        // collected STARTs that share its parent id, so only unclosed STARTs remain.
        List<com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent> eventStartList = new ArrayList<com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent>();
        for (com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent localEvent : localEventList) {
            if (localEvent.matches(event)) {
                if (com.bosch.myspin.serverimpl.service.analytics.AnalyticsEventType.START.equals(localEvent.getType())) {
                    eventStartList.add(localEvent);
                }
                if (com.bosch.myspin.serverimpl.service.analytics.AnalyticsEventType.STOP.equals(localEvent.getType())) {
                    List<com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent> closedStarts = new ArrayList<com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent>();
                    for (com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent eventStart : eventStartList) {
                        // A START in this list with a null parent id makes this comparison throw.
                        if (eventStart.getParentId().equals(localEvent.getParentId())) {
                            closedStarts.add(eventStart);
                        }
                    }
                    eventStartList.removeAll(closedStarts);
                }
            }
        }
        List<com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent> stopEvents = new ArrayList<com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent>();
        // Each unclosed START gets a synthetic STOP with the same group, group id, app and device,
        // stamped with the current event's time.
        for (com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent eventStart : eventStartList) {
            com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent stopEvent = new com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent(
                    eventStart.getGroup(), com.bosch.myspin.serverimpl.service.analytics.AnalyticsEventType.STOP, eventStart.getGroupId());
            stopEvent.setApp(eventStart.getApp());
            stopEvent.setDevice(eventStart.getDevice());
            stopEvent.setTime(event.getTime());
            AnalyticsEventRule nextRule = getNextRule();
            // The synthetic STOP is only returned if a next rule exists and accepts it. Without a
            // next rule it is discarded. The next rule's execute also re-sorts localEventList.
            if (nextRule != null) {
                stopEvents.addAll(nextRule.execute(stopEvent, localEventList));
            }
        }
        return stopEvents;
    }

    /**
     * Returns the last START event of this rule's event group if it is unclosed.
     *
     * @param localEventList a list of local events.
     * @return the last START event of this event group if no STOP event belongs to it, otherwise null.
     */
    com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent findUnclosedStart(List<com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent> localEventList) {
        // Walks the list in its current order. A later closed START resets the result to null, so
        // a START is returned only when the last START of this group is unclosed.
        com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent unclosedStart = null;
        for (com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent startEvent : localEventList) {
            if (startEvent.getGroup() == getEventGroup()
                    && startEvent.getType() == com.bosch.myspin.serverimpl.service.analytics.AnalyticsEventType.START) {
                boolean isStart = true;
                for (com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent stopEvent : localEventList) {
                    // A START counts as closed when any STOP shares its non-null parent id. A
                    // START with a null parent id is never closed.
                    if (stopEvent.getType() == com.bosch.myspin.serverimpl.service.analytics.AnalyticsEventType.STOP
                            && stopEvent.getParentId() != null
                            && startEvent.getParentId() != null && stopEvent.getParentId().equals(
                            startEvent.getParentId())) {
                        isStart = false;
                        break;
                    }
                }
                // a closed START resets the result
                unclosedStart = isStart ? startEvent : null;
            }
        }
        return unclosedStart;
    }

    /**
     * Looks up for related group id from last previous event which corresponds to current event's rule parent.
     *
     * @param event         the current event for which we're trying to get the open event group id
     * @param localEventList the local event list of analytics data to
     *                      collect collect unclosed and hierarchical events.
     * @param byApp         true=events has to match the same application.
     * @return string represents parentId or null if event is a stop event or an unclosed parent group id could
     * not be found.
     */
    String getOpenGroupId(com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent event,
            List<com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent> localEventList, boolean byApp) {
        // STOP events never open a group.
        if (event.getType() == com.bosch.myspin.serverimpl.service.analytics.AnalyticsEventType.STOP) {
            return null;
        }
        String ret = null;
        int counter = 0;
        for (com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent localEvent : localEventList) {
            // Only events of the parent rule's group are counted. With no parent rule nothing
            // matches and null is returned.
            if (getParentRule() != null && localEvent.getGroup() == getParentRule().getEventGroup()) {
                if (byApp) {
                    // With byApp set, only parent events of the same app are counted.
                    if (localEvent.getApp().equals(event.getApp())) {
                        ret = localEvent.getParentId();
                        counter++;
                    }
                } else {
                    ret = localEvent.getParentId();
                    counter++;
                }
            }
        }
        // An odd count is read as one more START than STOP, so the last event's parent id is
        // returned. For example, START, STOP, START gives 3 and returns the third event's parent
        // id.
        return counter % 2 == 0 ? null : ret;
    }

    /**
     * Raw comparator that orders events by time only. A null time on either event throws.
     */
    private static class EventTimeComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            return compareByTime((com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent) object1,
                    (com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent) object2);
        }

        public int compareByTime(com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent o1, com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent o2) {
            return o1.getTime().compareTo(o2.getTime());
        }
    }
}
