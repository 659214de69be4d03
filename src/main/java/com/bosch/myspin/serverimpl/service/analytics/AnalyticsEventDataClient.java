/*
 * Builds an analytics event for each connection, registration and visibility change it is told
 * about. It stamps the event with app, activity info, SDK version and time, then passes it to an
 * AnalyticsRuleEngine that holds the protocol, registration and visibility rules. The engine is
 * given this client as its sink, and send forwards whatever reaches it over binder to the
 * transmitter bound by start. While that binding is missing, send logs and drops the event, so
 * start has to run before the events that should reach the transmitter.
 */
package com.bosch.myspin.serverimpl.service.analytics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.bosch.myspin.keyboardlib.AnalyticsRuleEngine;
import com.bosch.myspin.keyboardlib.AppRegistrationRule;
import com.bosch.myspin.keyboardlib.AppVisibilityRule;
import com.bosch.myspin.keyboardlib.MySpinLogger;
import com.bosch.myspin.keyboardlib.PackageName;
import com.bosch.myspin.keyboardlib.ProtocolConnectionRule;
import com.bosch.myspin.serversdk.SdkInfo;

import java.util.Date;

/**
 * Turns the connection and app events of the service into analytics events, puts them in order
 * through the {@link AnalyticsRuleEngine} and hands them to the analytics transmitter service of
 * the launcher.
 */
public class AnalyticsEventDataClient implements AnalyticsEventSink {
    private static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.AnalyticsData;

    /** Bind action of the analytics transmitter for the events of the service. */
    private static final String ACTION_BIND_ANALYTICS_EVENT_SERVICE = "com.bosch.myspin.INTENT_ACTION_BIND_ANALYTICS_EVENT_SERVICE";

    private final Context context;
    private final AnalyticsRuleEngine engine;
    /**
     * Set and cleared by the connection callbacks and read by send on whatever thread the engine
     * uses, hence volatile. It is null before the transmitter connects and again after it
     * disconnects.
     */
    private volatile IAnalyticsEventService service;
    /**
     * Guarded by the synchronized start. Once a bind has succeeded, a second start does nothing;
     * after a failed bind it stays false and a later start tries again.
     */
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IAnalyticsEventService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public AnalyticsEventDataClient(Context context) {
        this.context = context;
        // The three rules are added once, here; the engine hands its results back through send.
        engine = new AnalyticsRuleEngine(this);
        engine.addRules(new ProtocolConnectionRule(), new AppRegistrationRule(), new AppVisibilityRule());
    }

    /**
     * Binds the analytics transmitter.
     */
    public synchronized void start() {
        if (bound) {
            return;
        }
        // setPackage keeps the bind inside this app's own package.
        Intent intent = new Intent(ACTION_BIND_ANALYTICS_EVENT_SERVICE).setPackage(context.getPackageName());
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            MySpinLogger.logWarning(logCategory, "AnalyticsEventDataClient/start, no analytics transmitter found");
        }
    }

    public void onConnected() {
        add(new AnalyticsEvent(AnalyticsEventGroup.PROTOCOL_CONNECTION, AnalyticsEventType.START, null), null, null);
    }

    public void onDisconnected() {
        add(new AnalyticsEvent(AnalyticsEventGroup.PROTOCOL_CONNECTION, AnalyticsEventType.STOP, null), null, null);
    }

    public void onAppRegistered(PackageName app, String activity) {
        addAppEvent(AnalyticsEventGroup.APP_REGISTRATION, AnalyticsEventType.START, app, activity);
    }

    public void onAppUnregistered(PackageName app, String activity) {
        addAppEvent(AnalyticsEventGroup.APP_REGISTRATION, AnalyticsEventType.STOP, app, activity);
    }

    public void onAppResumed(PackageName app, String activity) {
        addAppEvent(AnalyticsEventGroup.APP_VISIBILITY, AnalyticsEventType.START, app, activity);
    }

    public void onAppPaused(PackageName app, String activity) {
        addAppEvent(AnalyticsEventGroup.APP_VISIBILITY, AnalyticsEventType.STOP, app, activity);
    }

    private void addAppEvent(AnalyticsEventGroup group, AnalyticsEventType type, PackageName app, String activity) {
        add(new AnalyticsEvent(group, type, app.getPackageName()), app.getPackageName(), activity);
    }

    /**
     * Shared by all six event methods: protocol events carry a null app and null info, app events
     * the package name and activity. The version goes in as the plain number, e.g. 20700 becomes
     * "20700".
     */
    private void add(AnalyticsEvent event, String app, String activity) {
        event.setApp(app);
        event.setAppInfo(activity);
        event.setSdkVersion(String.valueOf(SdkInfo.getVersion()));
        event.setTime(new Date());
        try {
            engine.addEvent(event);
        } catch (RemoteException | IllegalStateException e) {
            MySpinLogger.logWarning(logCategory, "AnalyticsEventDataClient/event not added: " + event, e);
        }
    }

    @Override
    public void send(AnalyticsEvent event) throws RemoteException {
        // Read once so that a disconnect cannot null the field between the check and the call.
        IAnalyticsEventService current = service;
        if (current != null) {
            current.onAnalyticsEvent(event);
        } else {
            // Nothing is queued while unbound; the event is lost.
            MySpinLogger.logDebug(logCategory, "AnalyticsEventDataClient/send, transmitter not bound: " + event);
        }
    }
}
