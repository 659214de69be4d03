/*
 * Builds the ongoing notification that shows the connectivity state of WlanP2PConnectivityService.
 * The constructor makes two PendingIntents: one starts the service with the retry action when the
 * notification is tapped, and one starts it with the stop action from the cancel button. On
 * Android O and later the constructor also registers a low-importance channel. Both
 * createNotification variants fill the same builder with the state's description, and one of them
 * adds expanded detail text.
 */
package com.bosch.myspin.wlan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Builds the notification of {@link WlanP2PConnectivityService}: the connectivity state, a tap
 * that retries the connection and an action that stops it.
 */
class ConnectivityNotificationFactory {

    private static final String CHANNEL_ID = "com.bosch.myspin.wlan.CONNECTIVITY";

    private final PendingIntent stopIntent;

    private final PendingIntent retryIntent;

    /**
     * @param context     The service context.
     * @param stopAction  Service action of the stop button.
     * @param retryAction Service action of a tap on the notification.
     */
    ConnectivityNotificationFactory(Context context, String stopAction, String retryAction) {
        // Both intents are built once here and reused by every notification this factory creates.
        stopIntent = createServiceIntent(context, stopAction);
        retryIntent = createServiceIntent(context, retryAction);
        // Notification channels exist only from Android O. The channel must be registered before a
        // notification posted on CHANNEL_ID can be shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // The channel takes the application label as its user-visible name. IMPORTANCE_LOW
                // shows its notifications without sound.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getApplicationInfo().loadLabel(context.getPackageManager()),
                        NotificationManager.IMPORTANCE_LOW));
            }
        }
    }

    /**
     * @return A notification showing the state.
     */
    Notification createNotification(Context context, ConnectivityState state) {
        return createBuilder(context, state).build();
    }

    /**
     * @return A notification showing the state and, expanded, the given detail.
     */
    Notification createNotification(Context context, ConnectivityState state, String detail) {
        // BigTextStyle shows the detail only when the notification is expanded. The collapsed text
        // stays the state's description.
        return createBuilder(context, state)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(detail))
                .build();
    }

    private NotificationCompat.Builder createBuilder(Context context, ConnectivityState state) {
        // setOngoing keeps the user from swiping the notification away. setOnlyAlertOnce makes an
        // update of a notification that is already posted change its content without alerting
        // again.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(state.getDescription(context.getResources()))
                .setContentIntent(retryIntent)
                .addAction(0, context.getString(android.R.string.cancel), stopIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
    }

    private static PendingIntent createServiceIntent(Context context, String action) {
        Intent intent = new Intent(context, WlanP2PConnectivityService.class).setAction(action);
        // Both intents use request code 0 and differ only in their action. filterEquals compares
        // actions, so they stay two separate PendingIntents. FLAG_UPDATE_CURRENT refreshes an
        // existing match, and FLAG_IMMUTABLE fixes the intent's content.
        return PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
