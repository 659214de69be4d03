/*
 * Builds the one pending intent that the launcher notification uses to open the launcher activity
 * of the app itself.
 */
package com.bosch.myspin.keyboardlib;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Creates the pending intent of the launcher notification.
 */
public final class PendingIntentFactory {

    private PendingIntentFactory() {
    }

    /**
     * Create a pending intent that opens the launcher.
     *
     * @param context context
     * @return the pending intent
     */
    public static PendingIntent create(Context context) {
        // setPackage limits resolution of the action to this app's own activities, and SINGLE_TOP
        // reuses a launcher that is already on top.
        final Intent intent = new Intent("com.bosch.myspin.INTENT_START_LAUNCHER")
                .setPackage(context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT gives back the same pending intent on every
        // call, with its intent updated. FLAG_IMMUTABLE keeps whoever holds it from changing the
        // intent.
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
