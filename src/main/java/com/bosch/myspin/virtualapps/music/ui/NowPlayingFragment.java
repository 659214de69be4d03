package com.bosch.myspin.virtualapps.music.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bosch.myspin.keyboardlib.AlbumArtLoader;
import com.bosch.myspin.keyboardlib.AppResources;
import com.bosch.myspin.keyboardlib.TimeFormatter;
import com.bosch.myspin.virtualapps.common.ui.CheckableTintableImageView;
import com.bosch.myspin.virtualapps.music.ui.customviews.NowPlayingSeekBar;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Base fragment for all places where the now playing info is shown.
 * Sub-classes provide access to the views which show the now playing info,
 * e.g. {@link FullNowPlayingFragment} and {@link CompactNowPlayingFragment}.
 */
public abstract class NowPlayingFragment extends Fragment implements View.OnClickListener {
    /**
     * Assigned in onAttach when the host implements MusicAppActionCallback and an activity is
     * available, and in onResume whenever the activity has a controller. Otherwise it stays null.
     */
    protected MediaControllerCompat mediaController;

    private SessionCallback mediaCallback;
    /**
     * A new executor is created in every onResume and shut down in onPause. Once it is shut down,
     * startProgressUpdates schedules nothing.
     */
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> progressTask;
    /**
     * Created with the looper of the thread that builds the fragment. Executor ticks are posted
     * here, so seek bar updates run on that thread and not on the executor thread.
     */
    private final Handler handler = new Handler();
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Holds the fragment weakly, so a registered callback does not keep the fragment alive. Each
     * call is dropped once the fragment has been collected.
     */
    private static class SessionCallback extends MediaControllerCompat.Callback {
        private final WeakReference<NowPlayingFragment> fragmentRef;

        private SessionCallback(NowPlayingFragment fragment) {
            fragmentRef = new WeakReference<NowPlayingFragment>(fragment);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            if (fragmentRef.get() != null) {
                fragmentRef.get().showPlaybackState(state);
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            if (fragmentRef.get() != null) {
                fragmentRef.get().showMetadata(metadata);
            }
        }

        @Override
        public void onSessionDestroyed() {
            if (fragmentRef.get() != null) {
                if (fragmentRef.get().mediaController != null) {
                    fragmentRef.get().mediaController.unregisterCallback(this);
                }
                fragmentRef.get().showPlaybackState(null);
                fragmentRef.get().showMetadata(null);
            }
        }
    }

    protected MusicAppActionCallback callback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Without the callback interface the controller is not looked up either, so
        // mediaController stays null.
        if (context instanceof MusicAppActionCallback) {
            callback = (MusicAppActionCallback) context;
            FragmentActivity activity = getActivity();
            // There is no activity yet. The callback is kept, but mediaController stays null.
            if (activity == null) {
                return;
            }
            mediaController = MediaControllerCompat.getMediaController(activity);
        } else {
            Log.e("MS-MP:NowPlayingFrag", context.toString()
                    + " must implement MusicAppActionCallback");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        connectSession();
    }

    private void connectSession() {
        // The executor is created before the early return, so onPause always finds one to shut
        // down.
        executor = Executors.newSingleThreadScheduledExecutor();
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (MediaControllerCompat.getMediaController(activity) != null) {
            mediaController = MediaControllerCompat.getMediaController(activity);
            mediaCallback = new SessionCallback(this);
            mediaController.registerCallback(mediaCallback);

            playbackState = mediaController.getPlaybackState();
            showMetadata(mediaController.getMetadata());
            showPlaybackState(playbackState);
            // Draws the position once right away. Periodic ticks start only when showPlaybackState
            // sees STATE_PLAYING.
            updateProgress();
        } else {
            showMetadata(null);
            showPlaybackState(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mediaController != null) {
            mediaController.unregisterCallback(mediaCallback);
        }
        // A scheduled executor drops its periodic tasks on shutdown by default, so ticks stop here
        // until onResume creates a new executor.
        executor.shutdown();
    }

    protected void startProgressUpdates() {
        // Any earlier task is cancelled first, so repeated playing states never stack two tickers.
        stopProgressUpdates();
        if (!executor.isShutdown()) {
            // The first tick comes after 100 ms, then one every 500 ms. Each tick only posts
            // progressUpdater to the handler.
            progressTask = executor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    handler.post(progressUpdater);
                }
            }, 100, 500, TimeUnit.MILLISECONDS);
        }
    }

    private void stopProgressUpdates() {
        if (progressTask != null) {
            // With false, a tick already running is allowed to finish. It only posts a Runnable.
            progressTask.cancel(false);
        }
    }

    protected PlaybackStateCompat playbackState;

    /**
     * Does nothing while no state is known. For any state other than STATE_PAUSED, it adds the
     * milliseconds since getLastPositionUpdateTime(), multiplied by getPlaybackSpeed(), to
     * getPosition(). Example: position 10000, 2000 ms elapsed and speed 1 give progress 12000.
     */
    private void updateProgress() {
        if (playbackState == null) {
            return;
        }
        long currentPosition = playbackState.getPosition();
        if (playbackState.getState() != PlaybackStateCompat.STATE_PAUSED) {
            long timeDiff = SystemClock.elapsedRealtime() - playbackState.getLastPositionUpdateTime();
            currentPosition +=
                    (int) timeDiff * playbackState.getPlaybackSpeed();
        }
        getViews().getSeekBar().setProgress((int) currentPosition);
    }

    /**
     * Click listener. If the PlayPause button was pressed the matching transport control is called.
     * It informs MusicAppActionCallback when the queue button was pressed.
     * @param view The view which was pressed.
     */
    @Override
    public void onClick(View view) {
        // Transport controls are used only when the controller and its getTransportControls() are
        // both non-null. The queue button below is handled either way.
        if ((null != mediaController) && (mediaController.getTransportControls() != null)) {
            final MediaControllerCompat.TransportControls controller = mediaController.getTransportControls();
            if (view == getViews().getPlayPauseButton()) {
                // showPlaybackState sets this flag: checked for STATE_PLAYING, unchecked for any
                // other state.
                if (getViews().getPlayPauseButton().isChecked()) {
                    controller.pause();
                } else {
                    controller.play();
                }
            }
        }
        if (view == getViews().getQueueButton()) {
            callback.showPlaylist();
        }
    }


    /**
     * Updates meta data information in the UI of the subclass.
     * @param metadata new data. Might be null. If null update all Views with empty content.
     */
    protected void showMetadata(MediaMetadataCompat metadata) {
        if (metadata != null) {
            getViews().getTitleText().setText(metadata.getDescription().getTitle());
            getViews().getArtistText().setText(metadata.getDescription().getSubtitle());
            try {
                // Prefixing "" turns whatever getLong() returns into a String. A null value becomes
                // "null" and ends up in the catch below.
                long duration = Long.parseLong("" + metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
                getViews().getSeekBar().setMax((int) duration);
                if (getViews().getDurationText() != null) {
                    getViews().getDurationText().setText(TimeFormatter.formatTime(duration));
                }
            } catch (NumberFormatException e) {
                Log.e("MS-MP:NowPlayingFrag", "Can't read duration from media item.", e);
                TextView duration = getViews().getDurationText();
                if (null != duration) {
                    duration.setText("");
                }
                // A max of 0 collapses the seek bar while the duration is unknown.
                getViews().getSeekBar().setMax(0);
            }
            AlbumArtLoader.load(getResources(), metadata.getDescription().getIconUri(), getViews().getAlbumArt());
        } else {
            // Null metadata resets every view to its empty content and shows the default album
            // art.
            getViews().getAlbumArt().setImageBitmap(BitmapFactory.decodeResource(getResources(), AppResources.DrawableIds.default_album_art));
            getViews().getSeekBar().setMax(0);
            getViews().getTitleText().setText("");
            getViews().getArtistText().setText("");
            if (getViews().getDurationText() != null) {
                getViews().getDurationText().setText("");
            }
        }
    }

    /**
     * Updates the player controls of the UI of the sub classes.
     * @param state The new state.
     */
    protected void showPlaybackState(PlaybackStateCompat state) {
        // Stored for updateProgress. A null value makes updateProgress return early, so a ticker
        // that is still scheduled does nothing.
        playbackState = state;
        if (playbackState != null) {
            if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                getViews().getPlayPauseButton().setChecked(true);
                // Ticks start only for a non-negative getPosition().
                if (playbackState.getPosition() >= 0) {
                    startProgressUpdates();
                }
            } else {
                getViews().getPlayPauseButton().setChecked(false);
                // Stop ticking first, then draw the position once, so the bar rests at the
                // reported value.
                stopProgressUpdates();
                updateProgress();
            }
        } else {
            getViews().getSeekBar().setProgress(0);
            getViews().getPlayPauseButton().setChecked(false);
        }
    }

    /**
     * Abstract access to the UI elements.
     * @return View object which provides access to the UI elements.
     */
    protected abstract NowPlayingViews getViews();

    /**
     * Search for the {@link PlaybackStateCompat.CustomAction} with the given action.
     *
     * @param action   String identifier of the {@link PlaybackStateCompat.CustomAction}.
     * @param rawState Raw playback state to search in.
     * @return {@link PlaybackStateCompat.CustomAction} or null if not found.
     */
    public static PlaybackStateCompat.CustomAction findCustomAction(String action,
                                                                    PlaybackStateCompat rawState) {
        // A null state or a null action list yields null. The action itself must be non-null,
        // because equals is called on it.
        if (rawState != null && rawState.getCustomActions() != null) {
            for (final PlaybackStateCompat.CustomAction customAction : rawState.getCustomActions()) {
                if (action.equals(customAction.getAction())) {
                    return customAction;
                }
            }
        }
        return null;
    }

    /**
     * Common class for UI element access.
     */
    static class NowPlayingViews {
        private SeekBar seekBar;
        private ImageView albumArt;
        private CheckableTintableImageView playPauseButton;

        private TextView titleText;
        private TextView artistText;
        private TextView elapsedText;
        private TextView durationText;
        private ImageView queueButton;

        NowPlayingViews(SeekBar seekBar, ImageView albumArt,
                        CheckableTintableImageView playPauseButton, TextView titleText,
                        TextView artistText, TextView elapsedText, TextView durationText,
                        ImageView queueButton) {
            this.seekBar = seekBar;
            this.albumArt = albumArt;
            this.playPauseButton = playPauseButton;
            this.titleText = titleText;
            this.artistText = artistText;
            this.elapsedText = elapsedText;
            this.durationText = durationText;
            this.queueButton = queueButton;
        }

        SeekBar getSeekBar() {
            return seekBar;
        }

        private ImageView getAlbumArt() {
            return albumArt;
        }

        CheckableTintableImageView getPlayPauseButton() {
            return playPauseButton;
        }

        private TextView getTitleText() {
            return titleText;
        }

        private TextView getArtistText() {
            return artistText;
        }

        private TextView getElapsedText() {
            return elapsedText;
        }

        private TextView getDurationText() {
            return durationText;
        }

        private ImageView getQueueButton() {
            return queueButton;
        }
    }

    /**
     * Listener which is used to inform about a SeekBarChange to the now playing UI.
     */
    static class SeekBarChangeListener  implements SeekBar.OnSeekBarChangeListener {
        private final WeakReference<NowPlayingFragment> fragmentRef;

        SeekBarChangeListener(NowPlayingFragment fragment) {
            fragmentRef = new WeakReference<NowPlayingFragment>(fragment);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fragmentRef.get() != null) {
                TextView elapsedText = fragmentRef.get().getViews().getElapsedText();
                if (elapsedText != null) {
                    elapsedText.setText(TimeFormatter.formatTime(progress));
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Ticks stop while dragging, so the periodic update does not pull the thumb away from
            // the finger.
            pauseUpdatesFor(fragmentRef);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Sends the final thumb position. Ticks resume only when a later playing state reaches
            // startProgressUpdates.
            seekTo(fragmentRef, seekBar);
        }
    }

    /**
     * Listener which is used to get the state of the NowPlayingSeekBar.
     */
    static class LongPressListener implements NowPlayingSeekBar.OnSeekBarLongPressListener {
        private final WeakReference<NowPlayingFragment> fragmentRef;

        LongPressListener(NowPlayingFragment fragment) {
            fragmentRef = new WeakReference<NowPlayingFragment>(fragment);
        }

        @Override
        public void onLongPressStart(NowPlayingSeekBar seekBar) {
            // no need to update SeekBar progress while long pressed
            NowPlayingFragment.pauseUpdatesFor(fragmentRef);
        }

        @Override
        public void onLongPressStop(NowPlayingSeekBar seekBar) {
            seekTo(fragmentRef, seekBar);
        }

        @Override
        public void onLongPressStep(NowPlayingSeekBar seekBar) {
            final NowPlayingFragment nowPlaying = fragmentRef.get();
            if (null == nowPlaying) {
                return;
            }
            final MediaControllerCompat mediaController = nowPlaying.mediaController;
            if (null == mediaController) {
                return;
            }
            final MediaControllerCompat.TransportControls controller = mediaController.getTransportControls();
            // Running past the end of a long press sends skipToNext(), the same call the next button sends.
            controller.skipToNext();
        }
    }

    private static void pauseUpdatesFor(WeakReference<NowPlayingFragment> fragmentRef) {
        if (fragmentRef.get() != null) {
            fragmentRef.get().stopProgressUpdates();
        }
    }

    /**
     * Nothing is sent when the fragment is gone or has no controller.
     */
    private static void seekTo(WeakReference<NowPlayingFragment> fragmentRef,
                               SeekBar seekBar) {
        if (fragmentRef.get() != null && fragmentRef.get().mediaController != null) {
            fragmentRef.get().mediaController.getTransportControls().seekTo(seekBar.getProgress());
        }
    }

}
