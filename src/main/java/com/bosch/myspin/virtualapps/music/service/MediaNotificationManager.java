/*
 * Mirrors the playback of MusicService's media session in a media-style notification. A
 * MediaControllerCompat bound to the session token feeds controllerCallback: new metadata rebuilds
 * the notification content, a new playback state refreshes time, buttons and foreground status,
 * and a destroyed session rebinds to the current token. Nothing is shown until activate runs.
 * While playing, the notification holds the service in the foreground; otherwise it is posted as a
 * plain notification. Its buttons send PendingIntents with PAUSE, PLAY, PREV, NEXT and STOP
 * actions back to MusicService.
 */
package com.bosch.myspin.virtualapps.music.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.util.SparseArray;

import com.bosch.myspin.keyboardlib.AppResources;
import com.bosch.myspin.keyboardlib.ConfigurationException;
import com.bosch.myspin.myspinui.UiSettings;

class MediaNotificationManager {

    private final MusicService service;
    private final PendingIntent stopIntent;
    /**
     * Keyed by each button's drawable id, so buildPlayPauseAction can fetch the intent matching
     * the icon it chose.
     */
    private final SparseArray<PendingIntent> actions = new SparseArray<>();

    /**
     * Controller callbacks are registered only while active; updateSession and activate both check
     * this flag.
     */
    private boolean active;

    private NotificationCompat.Builder notificationBuilder;
    private final NotificationManagerCompat notificationManager;
    private MediaMetadataCompat metadata;
    private PlaybackStateCompat playbackState;
    private MediaControllerCompat mediaController;
    private MediaSessionCompat.Token mediaToken;
    private final String channelId;

    MediaNotificationManager(MusicService service) {
        // The launch target from UiSettings serves as the notification channel id; a null value
        // makes construction throw ConfigurationException.
        channelId = UiSettings.getLaunchTarget();
        if (channelId == null) {
            throw new ConfigurationException("MySpinUI.getMusicNotificationChannelId() must not be null");
        }

        this.service = service;
        // Runs while active is still false and mediaToken is null, so a controller is always
        // created here but not yet registered.
        updateSession();
        notificationManager = NotificationManagerCompat.from(this.service);
        final String packageName = this.service.getPackageName();

        // All five PendingIntents share request code 100; their different intent actions keep them
        // distinct, and FLAG_CANCEL_CURRENT replaces an earlier one with the same action.
        actions.put(AppResources.DrawableIds.pauseIcon, PendingIntent.getService(this.service, 100, new Intent
                ("com.bosch.myspin.music.PAUSE", null, this.service, MusicService.class).setPackage(packageName),
                PendingIntent.FLAG_CANCEL_CURRENT));

        actions.put(AppResources.DrawableIds.playIcon, PendingIntent.getService(this.service, 100, new Intent
                ("com.bosch.myspin.music.PLAY", null, this.service, MusicService.class).setPackage(packageName),
                PendingIntent.FLAG_CANCEL_CURRENT));

        actions.put(AppResources.DrawableIds.previousIcon, PendingIntent.getService(this.service, 100, new Intent
                ("com.bosch.myspin.music.PREV", null, this.service, MusicService.class).setPackage(packageName),
                PendingIntent.FLAG_CANCEL_CURRENT));

        actions.put(AppResources.DrawableIds.nextIcon, PendingIntent.getService(this.service, 100, new Intent
                ("com.bosch.myspin.music.NEXT", null, this.service, MusicService.class).setPackage(packageName),
                PendingIntent.FLAG_CANCEL_CURRENT));

        stopIntent = PendingIntent.getService(this.service, 100, new Intent("com.bosch.myspin.music.STOP", null, this
                .service, MusicService.class).setPackage(packageName), PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private void updateSession() {
        MediaSessionCompat.Token newToken = service.getSessionToken();
        // Rebinds only when the token differs, moving the callback from the old controller to the
        // new one if active.
        if (mediaToken == null || !mediaToken.equals(newToken)) {
            if (mediaController != null) {
                mediaController.unregisterCallback(controllerCallback);
            }
            mediaToken = newToken;
            try {
                mediaController = new MediaControllerCompat(service.getApplicationContext(), mediaToken);
                if (active) {
                    mediaController.registerCallback(controllerCallback);
                }
            } catch (RemoteException | IllegalStateException e) {
                Log.e("MS-MP:Notif.Manager", "Session Token was null! Can't setup the media session controller.", e);
                // Without a controller nothing can be shown, so this stops playback handling and
                // the whole service.
                deactivate();
            }
        }
    }

    void activate() {
        if (!active) {
            mediaController.registerCallback(controllerCallback);
            // Read once here so the first notification can be built without waiting for a change
            // callback.
            metadata = mediaController.getMetadata();
            playbackState = mediaController.getPlaybackState();
            active = true;
            buildNotification();
        }
    }

    void deactivate() {
        active = false;
        if (mediaController != null) {
            // Stops playback through the session before detaching; stopForeground(true) also
            // removes the notification.
            mediaController.getTransportControls().stop();
            mediaController.unregisterCallback(controllerCallback);
        }
        service.stopForeground(true);
        service.stopSelf();
    }

    private void buildNotification() {
        // Nothing is built until both metadata and playback state are known; each metadata change
        // replaces the builder with a fresh one.
        if (metadata != null && playbackState != null) {
            notificationBuilder = new NotificationCompat.Builder(service, channelId);
            final MediaDescriptionCompat description = metadata.getDescription();
            notificationBuilder.setSmallIcon(AppResources.DrawableIds.notificationIcon).setVisibility(1).setContentTitle(description.getTitle
                    ()).setColor(Color.BLACK).setContentText(description.getSubtitle())
                    .setDeleteIntent(stopIntent);
            notificationBuilder.setLargeIcon(description.getIconBitmap());

            updateNotificationState();
        }
    }

    private void updateNotificationState() {
        if (playbackState != null && active) {
            if (notificationBuilder == null) {
                Log.w("MS-MP:Notif.Manager",
                        "updateNotificationPlaybackState. there is no notificationBuilder. Ignoring request to " +
                                "update state!");
                return;
            }

            final long now = System.currentTimeMillis();
            final boolean playing = playbackState.getState() == PlaybackStateCompat.STATE_PLAYING;

            // When playbackState.getPosition() is negative, the builder gets 0 and false flags instead of a
            // time derived from it.
            if (playbackState.getPosition() >= 0) {
                // Example: 30000 ms into a track, the time is set 30 s before now, so the
                // chronometer reads 0:30 and counts up while playing.
                notificationBuilder.setWhen(now - playbackState.getPosition()).setShowWhen(playing).setUsesChronometer(playing);
            } else {
                notificationBuilder.setWhen(0L).setShowWhen(false).setUsesChronometer(false);
            }

            int compactAction = addActions();

            // The compact view holds a single button, the play/pause action at the index
            // addActions returned.
            notificationBuilder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(new int[]{compactAction})
                    .setShowCancelButton(true).setCancelButtonIntent(stopIntent).setMediaSession(mediaToken));

            // Ongoing only while playing, so a paused notification can be swiped away, which fires
            // stopIntent as its delete intent.
            notificationBuilder.setOngoing(playing);

            if (playing) {
                // Both branches post under id 412, so each update replaces the same notification
                // instead of adding another.
                service.startForeground(412, notificationBuilder.build());
            } else {
                service.stopForeground(false);
                notificationManager.notify(412, notificationBuilder.build());
            }
        } else {
            // With no playback state or when inactive, the foreground status ends and the
            // notification is removed.
            service.stopForeground(true);
        }
    }


    /**
     * Clears and re-adds the buttons on the builder, adding previous and next only when the state
     * allows those skips. Returns the play/pause index: 1 after a previous button, otherwise 0,
     * and -1 without a builder.
     */
    private int addActions() {
        if (notificationBuilder != null) {
            notificationBuilder.mActions.clear();
            int handle_previous_media_button = 0;
            final boolean filterPrev = (playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0;
            final boolean filterNext = (playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0;
            if (filterPrev) {
                notificationBuilder.addAction(AppResources.DrawableIds.previousIcon,
                        service.getString(AppResources.StringIds.previousLabel),
                        actions.get(AppResources.DrawableIds.previousIcon));
                handle_previous_media_button = 1;
            }
            notificationBuilder.addAction(buildPlayPauseAction());

            if (filterNext) {
                notificationBuilder.addAction(AppResources.DrawableIds.nextIcon,
                        service.getString(AppResources.StringIds.nextLabel),
                        actions.get(AppResources.DrawableIds.nextIcon));
            }
            return handle_previous_media_button;
        }
        return -1;
    }

    private NotificationCompat.Action buildPlayPauseAction() {
        final int icon;
        final String text;

        // Pause appears only while playing; any other state, such as paused or stopped, shows
        // play.
        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            text = service.getString(AppResources.StringIds.pauseLabel);
            icon = AppResources.DrawableIds.pauseIcon;
        } else {
            text = service.getString(AppResources.StringIds.playLabel);
            icon = AppResources.DrawableIds.playIcon;
        }
        return new NotificationCompat.Action(icon, text, actions.get(icon));
    }


    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat
            .Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            playbackState = state;
            updateNotificationState();
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat newMetadata) {
            metadata = newMetadata;
            buildNotification();
        }

        @Override
        public void onSessionDestroyed() {
            // Binds to the service's current session token; an unchanged token leaves the
            // controller as it is.
            updateSession();
        }
    };
}
