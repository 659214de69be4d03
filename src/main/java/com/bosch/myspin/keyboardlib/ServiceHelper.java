package com.bosch.myspin.keyboardlib;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.IBinder;

import com.bosch.myspin.keyboardlib.MySpinLogger.LogCategory;
import com.bosch.myspin.serverimpl.connection.detector.ConnectionDetectorService;
import com.bosch.myspin.serverimpl.connection.detector.Whitelist;
import com.bosch.myspin.serverimpl.service.MySpinService;
import com.bosch.myspin.serversdk.OnSdkStateListener;
import com.bosch.myspin.serversdk.SdkInfo;

/**
 * Starts the connection detector and the MySpinService for the launcher and binds the init interface of the
 * MySpinService for each head unit session: bound when a head unit is detected or attached, released
 * (onServiceLost) when the session ends, and the detection started again for the next head unit.
 */
public final class ServiceHelper implements ServiceConnection {

    private static final ServiceHelper instance = new ServiceHelper();

    private static AppConfig appConfiguration;

    private ServiceCallback callback;
    private Notification notification;

    private boolean detectorEnabled;
    private int udpPort;
    private Whitelist accessoryWhitelist;

    /** Non-null between onStart() and onDestroy(). */
    private Application application;
    private boolean bound;

    /** Ends the session's binding when the head unit connection is lost. */
    private final OnSdkStateListener sessionListener = new OnSdkStateListener() {
        @Override
        public void onConnectionStateChanged(boolean connected) {
            if (!connected && bound) {
                MySpinLogger.logInfo(LogCategory.ConnectionDetector, "ServiceHelper/head unit session ended");
                application.unbindService(ServiceHelper.this);
                bound = false;
                if (callback != null) {
                    callback.onServiceLost(false);
                }
                startDetector(application);
            }
        }
    };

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
     * Set the app configuration of the product.
     *
     * @param configuration the configuration
     */
    public static void configureApp(AppConfig configuration) {
        appConfiguration = configuration;
    }

    /**
     * Check if the intent started the launcher because a head unit was attached.
     *
     * @param intent the intent of the launcher activity
     * @return true for a USB accessory attach intent
     */
    public static boolean isStartLauncherIntent(Intent intent) {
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
        if (application == null) {
            application = app;
            app.registerReceiver(deviceDetectedReceiver, new IntentFilter("com.bosch.myspin.action.ON_DEVICE_DETECTED"));
            SdkInfo.getInstance().registerStateListener(sessionListener);
            startDetector(app);
        }
        if (MySpinService.getConnectionState() != 0) {
            bindSession(app);
        }
        // A head unit attached before the launcher started comes with the start intent, which the
        // launcher replaces before onResume; the attached accessory is found here instead.
        final UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        if (usbManager != null && usbManager.getAccessoryList() != null) {
            startMySpinService(app, "com.bosch.myspin.EXTRA_DETECTED_ACCESSORY");
        }
    }

    /**
     * Handles the intent of the resumed launcher activity.
     *
     * @param app the application
     * @param intent the activity intent
     */
    public void onResume(Application app, Intent intent) {
        onNewIntent(app, intent);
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
     * The launcher activity stopped; detection and binding stay until onDestroy.
     *
     * @param app the application
     */
    public void onStop(Application app) {
        MySpinLogger.logDebug(LogCategory.ConnectionDetector, "ServiceHelper/onStop, bound: " + bound);
    }

    /**
     * Stops listening for detected head units and sessions and unbinds the MySpinService.
     *
     * @param app the application
     */
    public void onDestroy(Application app) {
        if (application != null) {
            application.unregisterReceiver(deviceDetectedReceiver);
            SdkInfo.getInstance().unregisterStateListener(sessionListener);
            application = null;
        }
        if (bound) {
            app.unbindService(this);
            bound = false;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (callback != null) {
            callback.setRemoteService(MySpinInitInterface.Stub.asInterface(service));
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (callback != null) {
            callback.onServiceLost(false);
        }
    }

    private void startDetector(Context context) {
        final Intent intent = new Intent(context, ConnectionDetectorService.class)
                .setAction("com.bosch.myspin.action.START_DETECTOR")
                .putExtra("com.bosch.myspin.extra.UDP_BROADCAST_PORT", udpPort)
                .putExtra("com.bosch.myspin.extra.EXTRA_BROADCAST_LISTENER_ENABLED", detectorEnabled)
                .putExtra("com.bosch.myspin.extra.WHITELISTED_ACCESSORIES", accessoryWhitelist);
        context.startService(intent);
    }

    private void bindSession(Context context) {
        if (!bound) {
            final Intent intent = new Intent(context, MySpinService.class)
                    .setAction("com.bosch.myspin.ACTION_BIND_MYSPIN_INIT_INTERFACE");
            bound = context.getApplicationContext().bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
    }

    private void startMySpinService(Context context, String detectedExtra) {
        // The service goes to the foreground with this notification; without one it can't start.
        if (notification == null) {
            MySpinLogger.logError(LogCategory.ConnectionDetector, "ServiceHelper/no notification attached");
            return;
        }
        final Intent launcherIntent = new Intent("com.bosch.myspin.INTENT_LAUNCHER_HOME")
                .setPackage(context.getPackageName());
        final Intent intent = new Intent(context, MySpinService.class)
                .setAction("com.bosch.myspin.ACTION_START_MYSPIN_SERVICE")
                .putExtra(detectedExtra, true)
                .putExtra("com.bosch.myspin.EXTRA_MYSPIN_SERVICE_NOTIFICATION", notification)
                .putExtra("com.bosch.myspin.EXTRA_LAUNCHER_INTENT", launcherIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        bindSession(context);
    }
}
