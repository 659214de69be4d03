/*
 * Runs a bound Android service that receives analytics events, enriches and links them, and
 * forwards them to the cloud through an AnalyticsClient created on the first bind. Events arrive
 * either through the in-process TransmitterBinder or through the IAnalyticsEventService stub,
 * which converts them first; both paths meet in handleEvent. handleEvent keeps a list of open
 * START events whose group ids become the parent or group ids of later events. Launcher visibility
 * stops are held back for one second on a single-thread scheduler, so a quick stop and restart is
 * not reported. The static protocolConnected flag mirrors the latest protocol connection start or
 * stop.
 */
package com.bosch.myspin.launcherlib.internal.cloud.analytics;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.bosch.myspin.keyboardlib.ControllerAccess;
import com.bosch.myspin.keyboardlib.MySpinUtils;
import com.bosch.myspin.launcherlib.internal.RegionImpl;
import com.bosch.myspin.serverimpl.service.analytics.AnalyticsEventGroup;
import com.bosch.myspin.serverimpl.service.analytics.AnalyticsEventType;
import com.bosch.myspin.serverimpl.service.analytics.IAnalyticsEventService;
import com.bosch.softtec.cloud.client.sdk.myspin.analytics.AnalyticsEvent;
import com.bosch.softtec.cloud.client.sdk.myspin.analytics.EventAction;
import com.bosch.softtec.cloud.client.sdk.myspin.analytics.EventType;
import com.bosch.softtec.cloud.client.sdk.myspin.common.Language;

import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Service that allows Android applications to send their Analytics events.
 */
public class AnalyticsTransmitterService extends Service {

    private static final String TAG = "MySpin:AnalyTransmServ";

    /**
     * Single thread that runs the delayed launcher visibility stop tasks, so those tasks touch
     * pendingEvents from a thread other than the callers of handleEvent.
     */
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Latest delayed visibility stop; null until the first STOP arrives. Only one stop is held
     * back at a time.
     */
    private ScheduledFuture scheduledStop;

    private AnalyticsClient analyticsClient;

    /**
     * START events that are still open, in arrival order; the last entry serves as parent for view
     * and user action events. Both handleEvent and the scheduled stop task read and change this
     * list.
     */
    private CopyOnWriteArrayList<AnalyticsEvent> pendingEvents = new CopyOnWriteArrayList<>();

    /**
     * Indicator if the protocol connection is started, as reported by the last protocol connection event.
     */
    public static boolean protocolConnected;

    @Override
    public IBinder onBind(Intent intent) {
        // The client is created once per service instance, on the first bind of either kind, and
        // onDestroy drops it again.
        if (analyticsClient == null) {
            analyticsClient = new AnalyticsClient(getApplicationContext());
            analyticsClient.startAnalyticsService();
        }
        // This action gets a plain Binder whose events are already this package's Parcelable type;
        // any other intent gets the AIDL stub, which converts events from the other event model.
        if ("com.bosch.myspin.INTENT_ACTION_BIND_ANALYTICS_TRANSMITTER_SERVICE".equals(intent.getAction())) {
            return new TransmitterBinder();
        } else {
            return new AnalyticsEventReceiver();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The flag is static, so it is reset here to stop it from reporting a connection after the
        // service is gone.
        protocolConnected = false;
        if (analyticsClient != null) {
            analyticsClient = null;
        }
        super.onDestroy();
    }

    private void handleEvent(final AnalyticsEvent event) {
        final Language language = new Language(Locale.getDefault().getLanguage());
        final RegionImpl region = ControllerAccess.getControllerImpl().getCurrentRegionImpl();
        // When no current region is known, the event is dropped here without a log message.
        if (region != null) {
            event.setLanguage(language);
            event.setRegion(region.getCloudRegion());

            if (event.getEventType() == EventType.PROTOCOL_CONNECTION) {
                if (event.getEventAction() == EventAction.START) {
                    protocolConnected = true;
                } else if (event.getEventAction() == EventAction.STOP) {
                    protocolConnected = false;
                }
            }
            if (event.getEventType() == EventType.LAUNCHER_VISIBILITY) {
                if (handleVisibilityEvent(event)) {
                    return;
                }
            }
            // View and user action events need an open START as parent, taken from the last
            // pending event; without one they are logged and dropped. Example: with pending
            // [visibility START, group A], a view START gets parent A and a new group B and is
            // pushed. Its later STOP first gets parent B, then, once the open view START is found,
            // takes group B and parent A from it.
            if (event.getEventType() == EventType.VIEW || event.getEventType() == EventType.USER_ACTION) {
                if (pendingEvents.isEmpty()) {
                    Log.w(TAG, "could not find parent for event of type " + event.getEventType());
                    return;
                }
                final AnalyticsEvent analyticsEvent = pendingEvents.get(pendingEvents.size() - 1);
                switch (event.getEventAction()) {
                    case START:
                        event.setParentGroupId(analyticsEvent.getGroupId());
                        event.setGroupId(UUID.randomUUID().toString());
                        pendingEvents.add(event);
                        break;
                    case STOP:
                        event.setParentGroupId(analyticsEvent.getGroupId());
                        AnalyticsEvent oppositeEvent = takeOppositeEvent(event);
                        if (oppositeEvent != null) {
                            event.setGroupId(oppositeEvent.getGroupId());
                            event.setParentGroupId(oppositeEvent.getParentGroupId());
                        }
                        break;
                    case SINGULAR:
                        event.setParentGroupId(analyticsEvent.getGroupId());
                        break;
                    default:
                        break;
                }
            }

            if (analyticsClient != null) {
                analyticsClient.sendEvent(event);
            } else {
                Log.w(TAG, "onAnalyticsCloudEvent: Event not sent, because the analytics client " +
                        "is not initialized correctly.");
            }
        }
    }

    /**
     * Handles launcher visibility events. A stop event is delayed by one second and dropped again if a start
     * event follows within that time.
     *
     * @return {@code true} if the event must not be sent directly.
     */
    private boolean handleVisibilityEvent(final AnalyticsEvent event) {
        switch (event.getEventAction()) {
            case START:
                // A STOP still waiting to be sent is cancelled, and this START is dropped as well,
                // so a hide and show within one second produce no events and the earlier START
                // stays open with its group id. If the task has already begun, cancel fails and
                // the START is handled as a new one.
                if (scheduledStop != null && !scheduledStop.isCancelled() && !scheduledStop.isDone()) {
                    if (scheduledStop.cancel(false)) {
                        return true;
                    }
                }
                event.setGroupId(UUID.randomUUID().toString());
                pendingEvents.add(event);
                return false;
            case STOP:
                // A STOP that arrives while another is still delayed is dropped.
                if (scheduledStop == null || scheduledStop.isCancelled() || scheduledStop.isDone()) {
                    scheduledStop = executor.schedule(new Runnable() {
                        @Override
                        public void run() {
                            // After the delay the matching START is removed from the pending list,
                            // and its group id makes this STOP close the same group.
                            AnalyticsEvent oppositeEvent = takeOppositeEvent(event);
                            if (oppositeEvent != null) {
                                event.setGroupId(oppositeEvent.getGroupId());
                            }
                            analyticsClient.sendEvent(event);
                        }
                    }, 1, TimeUnit.SECONDS);
                }
                return true;
        }
        // Actions other than START and STOP, such as SINGULAR, also return true, so handleEvent
        // never sends them.
        return true;
    }

    /**
     * Removes and returns the first pending event of the same type with the opposite action.
     */
    private AnalyticsEvent takeOppositeEvent(final AnalyticsEvent event) {
        AnalyticsEvent parent = null;
        final EventAction eventAction;
        switch (event.getEventAction()) {
            case START:
                eventAction = EventAction.STOP;
                break;
            case STOP:
                eventAction = EventAction.START;
                break;
            default:
                return null;
        }
        // Only the first match in list order is taken and removed; null is returned when none
        // matches.
        for (AnalyticsEvent pendingEvent : pendingEvents) {
            if (pendingEvent.getEventAction() == eventAction && pendingEvent.getEventType() == event
                    .getEventType()) {
                parent = pendingEvent;
                break;
            }
        }
        if (parent != null) {
            pendingEvents.remove(parent);
        }
        return parent;
    }

    private class AnalyticsEventReceiver extends IAnalyticsEventService.Stub {

        @Override
        public void onAnalyticsEvent(com.bosch.myspin.serverimpl.service.analytics.AnalyticsEvent event)
                throws RemoteException {
            if (event == null) {
                Log.e("MySpin:Analy.AEServB", "onAnalyticsEvent: Event is null, can't handle it!");
                return;
            }

            if (analyticsClient == null) {
                Log.e("MySpin:Analy.AEServB", "onAnalyticsEvent: AnalyticsClient is null, can't handle event!");
                return;
            }
            // The group id is the current connection id, and the event's group and type are mapped
            // to the cloud SDK type and action; unmapped values become null.
            AnalyticsEvent cloudEvent = new AnalyticsEvent(event.getAppId(), event.getAppVersion(),
                    mapEventType(event.getGroup()), mapEventAction(event.getType()), event.getSdkVersion(),
                    ControllerAccess.getPrivateController().getCurrentConnection().getConnectionId().toString(),
                    event.getCloudSdkVersion());
            cloudEvent.setParentGroupId(event.getParentGroupId());
            // Without an app id, the event is attributed to this application's own package name
            // and version.
            if (event.getAppId() == null) {
                String packageName = getApplicationContext().getPackageName();
                cloudEvent.setAppId(packageName);
                cloudEvent.setAppVersion(MySpinUtils.getAppVersion(getApplicationContext(), packageName));
            }

            // The incoming timestamp is moved into a Calendar for the cloud event's setter.
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(event.getTimestamp());
            cloudEvent.setTimestamp(calendar);

            handleEvent(cloudEvent);
        }

        private EventType mapEventType(AnalyticsEventGroup type) {
            switch (type) {
                case PROTOCOL_CONNECTION:
                    return EventType.PROTOCOL_CONNECTION;
                case APP_REGISTRATION:
                    return EventType.APP_REGISTRATION;
                case APP_VISIBILITY:
                    return EventType.APP_VISIBILITY;
                default:
                    return null;
            }
        }

        private EventAction mapEventAction(AnalyticsEventType action) {
            switch (action) {
                case START:
                    return EventAction.START;
                case STOP:
                    return EventAction.STOP;
                case SINGULAR:
                    return EventAction.SINGULAR;
                default:
                    return null;
            }
        }
    }

    private class TransmitterBinder extends Binder implements AnalyticsTransmitter {
        @Override
        public void onAnalyticsCloudEvent(com.bosch.myspin.launcherlib.internal.cloud.analytics.AnalyticsEvent event) {
            handleEvent(event);
        }
    }
}
