/*
 * Sets up process-wide state at start. It stores the application context for static access, then
 * builds the launcher's ongoing notification and hands it to LauncherManager; on Android 8 and
 * later the notification channel is created first. The static helpers serve code that has no
 * Context of its own.
 */
package com.bosch.myspin.disconnected;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.bosch.myspin.launcherlib.LauncherManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The application of the phone app. Registers the launcher library with the notification that
 * the launcher shows while it runs.
 */
public class MySpinApplication extends Application {

    private static final String CHANNEL_ID = "com.bosch.myspin.disconnected.LAUNCHER";

    /**
     * Null until onCreate runs, so static callers must not read it before the Application is
     * created.
     */
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        LauncherManager.getInstance().register(this, createNotification());
    }

    /**
     * Unregisters the launcher library when the application ends (emulated processes only).
     */
    @Override
    public void onTerminate() {
        LauncherManager.getInstance().unregister();
        super.onTerminate();
    }

    /**
     * @return the application context
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * @return the locales of the device, preferred first
     */
    public static Iterable<Locale> getLocales() {
        final List<Locale> locales = new ArrayList<>();
        // Resources.getSystem reads the system configuration, so the result is the device's locale
        // list rather than one overridden for this app.
        final Configuration configuration = Resources.getSystem().getConfiguration();
        // From Android 7 the configuration holds an ordered list. Earlier versions expose a single
        // locale, so the result then has exactly one entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            for (int i = 0; i < configuration.getLocales().size(); i++) {
                locales.add(configuration.getLocales().get(i));
            }
        } else {
            locales.add(configuration.locale);
        }
        return locales;
    }

    private Notification createNotification() {
        // Channels exist only from Android 8; earlier versions build the notification without one
        // and ignore the id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // Creating a channel whose id already exists does not add a second one, so running
                // this on each start keeps a single channel.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(ResourceIds.StringRes.appName), NotificationManager.IMPORTANCE_LOW));
            }
        }
        // setOngoing keeps the user from swiping the notification away. The content text fills the
        // status string's argument with the app name.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(getString(ResourceIds.StringRes.appName))
                .setContentText(getString(ResourceIds.StringRes.statusConnected, getString(ResourceIds.StringRes.appName)))
                .setContentIntent(LauncherManager.createPendingIntent(this))
                .setOngoing(true)
                .build();
    }
}
