/*
 * Posts, refreshes and removes the one parked-vehicle notification under a fixed id.
 * showNotification reads the address and notes from AppSettings on each call, so the settings must
 * hold the new position before it runs. updateNotification reposts only while the notification is
 * up. Every tap target is a PendingIntent to DisconnectedMySpinServiceControlActivity with the
 * vehicle finder action, and the two buttons add a boolean extra that names what to open.
 */
package com.bosch.myspin.disconnected.launcher.mainmenu.vehiclefinder.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import com.bosch.myspin.disconnected.AppSettings;
import com.bosch.myspin.disconnected.R;
import com.bosch.myspin.disconnected.ResourceIds;
import com.bosch.myspin.disconnected.launcher.DisconnectedMySpinServiceControlActivity;

/**
 * The notification of the parked vehicle: its address and notes, with actions that open the
 * vehicle finder to take a photo or to write notes.
 */
public final class VehicleNotifier {

    private static final String CHANNEL_ID = "com.bosch.myspin.disconnected.VEHICLE";
    private static final int NOTIFICATION_ID = 48878;
    private static final String ACTION_VEHICLE_FINDER = "com.bosch.myspin.launcherapp.LAUNCHER_VEHICLE_FINDER";

    private VehicleNotifier() {
    }

    /**
     * Shows or removes the notification.
     */
    public static void setVisible(final Context context, final boolean visible) {
        if (visible) {
            showNotification(context, false);
        } else {
            getManager(context).cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Shows the notification with the saved vehicle position.
     *
     * @param quiet true to show it without sound or vibration
     */
    public static void showNotification(final Context context, final boolean quiet) {
        final NotificationManager manager = getManager(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0 and later post nothing without a channel. Creating it on each call does
            // no harm, because an existing channel with that id is kept.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(ResourceIds.StringRes.vehicle_finder_title), NotificationManager.IMPORTANCE_DEFAULT));
        }
        final AppSettings settings = AppSettings.getInstance(context);
        final String address = settings.getVehicleAddress() != null ? settings.getVehicleAddress()
                : context.getString(ResourceIds.StringRes.unknown_address);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(ResourceIds.DrawableRes.ic_vehicle_finder)
                .setContentTitle(context.getString(ResourceIds.StringRes.vehicle_finder_title))
                .setContentText(context.getString(R.string.vehicleNotificationText, address))
                .setContentIntent(createIntent(context, null, 0))
                .addAction(0, context.getString(R.string.vehicleNotificationPhoto),
                        createIntent(context, "com.bosch.myspin.launcherapp.LAUNCHER_VEHICLE_FINDER_TAKE_PICTURE", 1))
                .addAction(0, context.getString(R.string.vehicleNotificationNotes),
                        createIntent(context, "com.bosch.myspin.launcherapp.LAUNCHER_VEHICLE_FINDER_TAKE_NOTES", 2))
                .setOnlyAlertOnce(quiet);
        // Notes turn the notification into big text: the address line, a line break, then the
        // notes. Empty or null notes leave only the short text.
        if (settings.getVehicleNotes() != null && !settings.getVehicleNotes().isEmpty()) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(
                    context.getString(R.string.vehicleNotificationText, address) + "\n" + settings.getVehicleNotes()));
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Updates the notification to the saved vehicle position and notes.
     *
     * @param quiet true to update it without sound or vibration
     */
    public static void updateNotification(final Context context, final boolean quiet) {
        if (context != null && isShown(context)) {
            showNotification(context, quiet);
        }
    }

    private static boolean isShown(final Context context) {
        // getActiveNotifications exists from Android 6.0. On earlier versions the notification
        // always counts as shown, so an update always posts it again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (final StatusBarNotification notification : getManager(context).getActiveNotifications()) {
                if (notification.getId() == NOTIFICATION_ID) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private static PendingIntent createIntent(final Context context, final String extra, final int requestCode) {
        final Intent intent = new Intent(context, DisconnectedMySpinServiceControlActivity.class)
                .setAction(ACTION_VEHICLE_FINDER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (extra != null) {
            // The extra is a flag: its name is the key, and its value is always true.
            intent.putExtra(extra, true);
        }
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static NotificationManager getManager(final Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
