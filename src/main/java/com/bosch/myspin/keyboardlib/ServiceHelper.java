/*
 * Process-wide driver of head unit detection and of the binding to MySpinService. onStart
 * registers for network detection broadcasts and starts ConnectionDetectorService with the
 * settings from configureService. Three events lead to startMySpinService: a detected network head
 * unit, a USB attach intent, or an admitted accessory that is already attached. That method starts
 * the service in the foreground with the attached notification and binds it. The binding and the
 * disconnect receiver are both held on the application context in sessionContext. The disconnect
 * broadcast unbinds them, reports onServiceLost to the callback and restarts detection.
 * attachNotification must come before any start, or the service is never started.
 */
package com.bosch.myspin.keyboardlib;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.IBinder;

import com.bosch.myspin.disconnected.R;
import com.bosch.myspin.keyboardlib.MySpinLogger.LogCategory;
import com.bosch.myspin.serverimpl.connection.detector.ConnectionDetectorService;
import com.bosch.myspin.serverimpl.connection.detector.Whitelist;
import com.bosch.myspin.serverimpl.service.MySpinService;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Starts the connection detector and the MySpinService for the launcher and binds the init interface of the
 * MySpinService for each head unit session: bound when a head unit is detected or attached, released
 * (onServiceLost) when the session ends, and the detection started again for the next head unit.
 */
public final class ServiceHelper implements ServiceConnection {

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static final ServiceHelper instance = new ServiceHelper();

    /**
     * Set by attachNotification. Until then, binding events and session ends are not reported.
     */
    private ServiceCallback callback;
    /**
     * startMySpinService refuses to start the service while this is null.
     */
    private Notification notification;

    /**
     * These three values go into every detector start. They stay false, 0 and null until
     * configureService.
     */
    private boolean detectorEnabled;
    private int udpPort;
    private Whitelist accessoryWhitelist;

    /** Non-null between onStart() and onDestroy(). */
    private Application application;
    /** The context holding the binding of the current session, null without a session. */
    private Context sessionContext;

    /**
     * Ends the session when the MySpinService is back to idle, whether the head unit connected or
     * the link ended before: unbinds, reports the lost service and detects the next head unit.
     */
    private final BroadcastReceiver sessionEndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered only while a binding is held. The check keeps a stray
            // broadcast from reporting a lost service twice.
            if (sessionContext != null) {
                MySpinLogger.logInfo(LogCategory.ConnectionDetector, "ServiceHelper/head unit session ended");
                unbindSession();
                if (callback != null) {
                    callback.onServiceLost(false);
                }
                // After onDestroy, detection is not restarted here, but the next onStart starts
                // it.
                if (application != null) {
                    startDetector(application);
                }
            }
        }
    };

    /**
     * Each broadcast starts the service again. A repeated binding is avoided because bindSession
     * does nothing while sessionContext is set.
     */
    private final BroadcastReceiver deviceDetectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MySpinLogger.logInfo(LogCategory.ConnectionDetector, "ServiceHelper/network head unit detected");
            startMySpinService(context, "com.bosch.myspin.EXTRA_DETECTED_NETWORK");
        }
    };

    private ServiceHelper() {
    }

    /**
     * @return the instance
     */
    public static ServiceHelper getInstance() {
        return instance;
    }

    /**
     * Takes the app configuration of the product; the service helper needs none of it.
     *
     * @param configuration the configuration
     */
    public static void configureApp(AppConfig configuration) {
    }

    /**
     * Check if the intent started the launcher because a head unit was attached.
     *
     * @param intent the intent of the launcher activity
     * @return true for a USB accessory attach intent
     */
    public static boolean isStartLauncherIntent(Intent intent) {
        // A null intent or any other action gives false.
        return intent != null && UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(intent.getAction());
    }

    /**
     * Set the receiver of the MySpinService binding and the notification of the started service.
     *
     * @param callback the receiver
     * @param notification the notification of the foreground service
     */
    public void attachNotification(ServiceCallback callback, Notification notification) {
        this.callback = callback;
        this.notification = notification;
    }

    /**
     * Configure the network detection of head units.
     *
     * @param enabled true if the UDP broadcast listener is enabled
     * @param port the UDP broadcast port
     * @param whitelist the accepted accessories, null for all
     */
    public void configureService(boolean enabled, int port, Whitelist whitelist) {
        detectorEnabled = enabled;
        udpPort = port;
        accessoryWhitelist = whitelist;
        // After onStart the detector is restarted at once with the new values; before that they
        // wait for onStart.
        if (application != null) {
            startDetector(application);
        }
    }

    /**
     * Disable the network detection of head units.
     *
     * @param stopDetector true if a running detector is stopped at once
     */
    public void disableService(boolean stopDetector) {
        // Disabling only takes effect on the next detector start unless stopDetector also stops
        // the running detector.
        detectorEnabled = false;
        if (stopDetector && application != null) {
            application.stopService(new Intent(application, ConnectionDetectorService.class));
        }
    }

    /**
     * Starts the detection, binds the MySpinService of a running session and starts the service if a
     * head unit is attached.
     *
     * @param app the application
     */
    public void onStart(Application app) {
        // Only the first call after creation or onDestroy registers the receiver, so each
        // registration has one matching unregister in onDestroy.
        if (application == null) {
            application = app;
            app.registerReceiver(deviceDetectedReceiver, new IntentFilter("com.bosch.myspin.action.ON_DEVICE_DETECTED"));
            startDetector(app);
        }
        // A nonzero connection state is taken as a running session, so its binding is restored,
        // for example after onDestroy and a new onStart.
        if (MySpinService.getConnectionState() != 0) {
            bindSession(app);
        }
        // Runs on every start, because an accessory attached before launch shows no attach intent.
        startForAttachedAccessory(app);
    }

    /**
     * Handles the intent of the resumed launcher activity and starts the MySpinService for an
     * attached head unit.
     *
     * @param app the application
     * @param intent the activity intent
     */
    public void onResume(Application app, Intent intent) {
        // The activity intent is checked first, then the attached accessories are scanned.
        onNewIntent(app, intent);
        startForAttachedAccessory(app);
    }

    /**
     * Starts the MySpinService if the intent tells of an attached head unit.
     *
     * @param app the application
     * @param intent the new intent of the launcher activity
     */
    public void onNewIntent(Application app, Intent intent) {
        if (isStartLauncherIntent(intent)) {
            MySpinLogger.logInfo(LogCategory.ConnectionDetector, "ServiceHelper/USB head unit attached");
            startMySpinService(app, "com.bosch.myspin.EXTRA_DETECTED_ACCESSORY");
        }
    }

    /**
     * The launcher activity stopped; detection stays until onDestroy, the binding until the session ends.
     *
     * @param app the application
     */
    public void onStop(Application app) {
        // Only logs; neither detection nor the binding changes here.
        MySpinLogger.logDebug(LogCategory.ConnectionDetector, "ServiceHelper/onStop, bound: " + (sessionContext != null));
    }

    /**
     * Stops listening for detected head units. The binding of a running session stays: an unbind
     * reports no lost service, so the session is released (onServiceLost) when it ends.
     *
     * @param app the application
     */
    public void onDestroy(Application app) {
        // The null check makes a repeated onDestroy harmless. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        if (application != null) {
            // sessionEndReceiver and the binding live on sessionContext and are left in place
            // here.
            application.unregisterReceiver(deviceDetectedReceiver);
            application = null;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // asInterface wraps the binder as the AIDL init interface; without a callback the binder
        // is dropped.
        if (callback != null) {
            callback.setRemoteService(MySpinInitInterface.Stub.asInterface(service));
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Android calls this when the service's process goes away. The binding object stays, so
        // sessionContext is kept and onServiceConnected can follow later.
        if (callback != null) {
            callback.onServiceLost(false);
        }
    }

    private void startDetector(Context context) {
        // A start sent while the detector already runs delivers this intent again, which is how
        // configureService passes new values to it.
        final Intent intent = new Intent(context, ConnectionDetectorService.class)
                .setAction("com.bosch.myspin.action.START_DETECTOR")
                .putExtra("com.bosch.myspin.extra.UDP_BROADCAST_PORT", udpPort)
                .putExtra("com.bosch.myspin.extra.EXTRA_BROADCAST_LISTENER_ENABLED", detectorEnabled)
                .putExtra("com.bosch.myspin.extra.WHITELISTED_ACCESSORIES", accessoryWhitelist);
        context.startService(intent);
    }

    private void bindSession(Context context) {
        // One binding per session; later calls do nothing until unbindSession clears
        // sessionContext.
        if (sessionContext == null) {
            // The application context is used so the binding outlives the activity that triggered
            // it.
            final Context appContext = context.getApplicationContext();
            final Intent intent = new Intent(appContext, MySpinService.class)
                    .setAction("com.bosch.myspin.ACTION_BIND_MYSPIN_INIT_INTERFACE");
            // The receiver is registered only after a successful bind. unbindSession then undoes
            // exactly what was set up, and a failed bind leaves everything clear for another try.
            if (appContext.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                appContext.registerReceiver(sessionEndReceiver,
                        new IntentFilter("com.bosch.myspin.action.ACTION_ON_MYSPIN_DISCONNECTED"));
                sessionContext = appContext;
            }
        }
    }

    private void unbindSession() {
        if (sessionContext != null) {
            // The receiver is removed before unbinding, both on the same context they were set up
            // with.
            sessionContext.unregisterReceiver(sessionEndReceiver);
            sessionContext.unbindService(this);
            sessionContext = null;
        }
    }

    /**
     * Starts the MySpinService, when no session runs, for an attached head unit that the accessory
     * filter (res/xml/accessory_filter.xml, as the manifest gives it to Android) admits. A head
     * unit attached before the launcher started comes with the start intent, which the launcher
     * replaces before onResume; the attached accessory is found here instead.
     */
    private void startForAttachedAccessory(Context context) {
        // Both the manager and its accessory list may be null; either case means no accessory to
        // check.
        final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        final UsbAccessory[] accessories = usbManager != null ? usbManager.getAccessoryList() : null;
        // Only with connection state 0, so a running session is not started a second time.
        if (accessories != null && MySpinService.getConnectionState() == 0) {
            for (UsbAccessory accessory : accessories) {
                if (isAdmitted(context, accessory)) {
                    // The first admitted accessory is enough; the return stops the scan.
                    startMySpinService(context, "com.bosch.myspin.EXTRA_DETECTED_ACCESSORY");
                    return;
                }
            }
        }
    }

    /**
     * @return true if an entry of the accessory filter matches the accessory: each attribute it
     * names (manufacturer, model, version) is the accessory's
     */
    private static boolean isAdmitted(Context context, UsbAccessory accessory) {
        // The filter is parsed again for each accessory and closed in finally on every path.
        final XmlResourceParser filter = context.getResources().getXml(R.xml.accessory_filter);
        try {
            for (int event = filter.next(); event != XmlPullParser.END_DOCUMENT; event = filter.next()) {
                // Any tag other than usb-accessory is skipped; one matching entry admits the
                // accessory.
                if (event == XmlPullParser.START_TAG && "usb-accessory".equals(filter.getName())
                        && matches(filter.getAttributeValue(null, "manufacturer"), accessory.getManufacturer())
                        && matches(filter.getAttributeValue(null, "model"), accessory.getModel())
                        && matches(filter.getAttributeValue(null, "version"), accessory.getVersion())) {
                    return true;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // An unreadable filter admits nothing, so the method returns false.
            MySpinLogger.logError(LogCategory.ConnectionDetector, "ServiceHelper/accessory filter unreadable", e);
        } finally {
            filter.close();
        }
        return false;
    }

    private static boolean matches(String filterValue, String value) {
        // An attribute missing from the filter matches any value. For example, an entry naming
        // only a manufacturer admits all its models and versions, while an entry with version
        // "1.0" rejects an accessory whose version is null.
        return filterValue == null || filterValue.equals(value);
    }

    /**
     * Starts the service for the head unit found through detectedExtra and then binds to it.
     */
    private void startMySpinService(Context context, String detectedExtra) {
        // The service goes to the foreground with this notification; without one it can't start.
        if (notification == null) {
            MySpinLogger.logError(LogCategory.ConnectionDetector, "ServiceHelper/no notification attached");
            return;
        }
        // setPackage limits the launcher intent to this app's own components.
        final Intent launcherIntent = new Intent("com.bosch.myspin.INTENT_LAUNCHER_HOME")
                .setPackage(context.getPackageName());
        final Intent intent = new Intent(context, MySpinService.class)
                .setAction("com.bosch.myspin.ACTION_START_MYSPIN_SERVICE")
                .putExtra(detectedExtra, true)
                .putExtra("com.bosch.myspin.EXTRA_MYSPIN_SERVICE_NOTIFICATION", notification)
                .putExtra("com.bosch.myspin.EXTRA_LAUNCHER_INTENT", launcherIntent);
        // From Android O, a service started while the app is in the background must use
        // startForegroundService and then call startForeground. That is why the notification is
        // passed along with the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        // Binds right after starting; if a session binding is already held, this does nothing.
        bindSession(context);
    }
}
