package com.bosch.myspin.keyboardlib;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>Analytics rule engine base class.</p>
 * <p>The analytics rule engine can be configured with respective {@link AnalyticsEventRule} of arbitrary event groups.
 * Main purpose of this engine is to keep track with correct order of analytics tracking data as well as generating
 * of unclosed events.</p>
 * <p>Hence the engine keeps a local list of analytics data. While adding a new event in the local event list
 * look up for unclosed events and builds the corresponding stop event.</p>
 * <p>The local list is cleared after a protocol connection STOP event.</p>
 */
public class AnalyticsRuleEngine {
    /* The log category of the current class */
    private final static MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.AnalyticsData;
    /**
     * Local event list for the current connection. It is appended to in addEvent and re-sorted by
     * time in each rule's execute.
     */
    private List<com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent> events;
    /**
     * Rules are looked up by event group. If two rules share a group, findRule returns whichever
     * the set yields first.
     */
    private Set<AnalyticsEventRule> rules;
    private com.bosch.myspin.serverimpl.service.analytics.AnalyticsEventSink sink;

    public AnalyticsRuleEngine(com.bosch.myspin.serverimpl.service.analytics.AnalyticsEventSink sink) {
        MySpinLogger.log(logCategory, "AnalyticsRuleEngine/init, New engine is being created.");
        this.events = new ArrayList<com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent>();
        this.rules = new HashSet<AnalyticsEventRule>();
        this.sink = sink;
    }

    /**
     * Adds a new event to the internal local analytics event list and builds corresponding events such as unclosed
     * stop events {@link AnalyticsEventRule#execute(com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent, List)}.
     *
     * @param event a new event which will be added to the internal event list.
     * @return true if the event is successfully added to the local analytics event list, false if
     * the rule for the given event dropped it.
     * @throws RemoteException if an error occurs while exporting the event.
     */
    public synchronized boolean addEvent(com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent event) throws RemoteException {
        MySpinLogger.log(logCategory, "AnalyticsRuleEngine/addAnalyticsEvent, " + String.format("event: %s", event));
        // findRule throws IllegalStateException for a group with no rule. The exception passes out
        // of addEvent.
        AnalyticsEventRule rule = findRule(event.getGroup());
        if (rule != null) {
            // The rule may reorder events and recursively generate STOP events through its next
            // rules.
            List<com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent> addEvents = rule.execute(event, events);
            for (com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent addEvent : addEvents) {
                // Each event is stored before it is sent. If send throws RemoteException, the
                // remaining events are neither stored nor sent.
                events.add(addEvent);
                if (sink != null) {
                    MySpinLogger.log(logCategory, "AnalyticsRuleEngine/addAnalyticsEvent, send event: "
                            + addEvent.getGroup() + "/" + addEvent.getType() + " app: "
                            + addEvent.getApp() + " to analytics");
                    sink.send(addEvent);
                }
            }

            // Only an accepted PROTOCOL_CONNECTION STOP ends the session. The list is cleared
            // after the generated STOP events have been sent.
            if (!addEvents.isEmpty() && isProtocolConnectionStop(event)) {
                events.clear();
            }
            return !addEvents.isEmpty();

        } else {
            return false;
        }

    }

    private boolean isProtocolConnectionStop(com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent event) {
        return event.getGroup() == com.bosch.myspin.serverimpl.service.analytics.AnalyticsEventGroup.PROTOCOL_CONNECTION
                && event.getType() == com.bosch.myspin.serverimpl.service.analytics.AnalyticsEventType.STOP;
    }

    /**
     * Adds a list of new rules to the analytics rule engine.
     *
     * @param rules list of analytics rules which should be added
     */
    public void addRules(AnalyticsEventRule... rules) {
        // Not synchronized with addEvent. Rules should be added before events arrive.
        this.rules.addAll(Arrays.asList(rules));
    }

    /**
     * Finds a respective rule for a given event.
     *
     * @param eventGroup the event group for which an rule should be found.
     * @return a rule which corresponds to the given event group.
     * @throws IllegalStateException if no rule for the given event was found.
     */
    private AnalyticsEventRule findRule(com.bosch.myspin.serverimpl.service.analytics.AnalyticsEventGroup eventGroup) throws IllegalStateException {
        for (AnalyticsEventRule rule : this.rules) {
            if (rule.getEventGroup().equals(eventGroup)) {
                return rule;
            }
        }
        throw new IllegalStateException("Could not find a rule for the given event group: " + eventGroup);
    }
}
