/*
 * Builds the playback controls screen for the current media session and wires its seek bar,
 * buttons, cover swipe and directional focus. onCreateView inflates the layout, looks up the
 * views, squares three buttons, disables shuffle when the queue holds one item or fewer, and sets
 * explicit focus neighbours that depend on layout direction and on whether shuffle is usable. The
 * views are packed into a ControlsHolder, which getViews hands to the superclass. onClick turns
 * clicks on next, previous, shuffle and favourite into transport calls or custom actions and
 * passes other clicks to the superclass. showPlaybackState reads the shuffle and favourite flags
 * from custom actions to set the checked states, and it re-arms the favourite click that each
 * favourite click disarms.
 */
package com.bosch.myspin.virtualapps.music.ui;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bosch.myspin.keyboardlib.AppResources;
import com.bosch.myspin.keyboardlib.DisplayUtils;
import com.bosch.myspin.launcherlib.LauncherManager;
import com.bosch.myspin.serversdk.SdkInfo;
import com.bosch.myspin.virtualapps.common.ui.CheckableTintableImageView;

/**
 * Fragment with the playback controls of the current media session.
 */
public class PlaybackControlsFragment extends NowPlayingFragment {

    /**
     * Set only in onCreateView, and only ever switched to true there; it picks the mirrored focus
     * layout.
     */
    protected boolean isRtl;
    /**
     * Works as a one-shot gate. showPlaybackState sets it when the favourite action arrives with
     * extras, and a favourite click clears it, so repeated clicks before the next state update
     * send at most one toggle.
     */
    private volatile boolean favoriteEnabled;
    private ControlsHolder controlsHolder;
    /**
     * Defaults to true so shuffle stays enabled when no controller exists at view creation.
     */
    private boolean hasQueue = true;

    /**
     * Receives every touch on the cover image through the touch listener set in onCreateView, and
     * turns horizontal swipes into skip calls.
     */
    private final GestureDetector gestureDetector = new GestureDetector(getActivity(),
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    /* Report a fling gesture only if the difference of the y coordinates of
                     * the start point and the end point is not too much */
                    if (Math.abs(e1.getY() - e2.getY()) > 250) {
                        return false;
                    }
                    // Velocity is in pixels per second and must exceed 200 either way. Without a
                    // controller or its getTransportControls(), the fling is not consumed.
                    if (Math.abs(velocityX) > 200 && mediaController != null && mediaController.getTransportControls() != null) {
                        // Positive means the finger moved left. For example, going from x 400 to x
                        // 250 gives 150, which passes the 120 px threshold and calls skipToNext(). A
                        // rightward swipe of the same size calls skipToPrevious().
                        float distanceX = e1.getX() - e2.getX();
                        if (distanceX > 120) {
                            mediaController.getTransportControls().skipToNext();
                            return true;
                        } else if (-distanceX > 120) {
                            mediaController.getTransportControls().skipToPrevious();
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public boolean onDown(MotionEvent e) {
                    // Claiming the down event lets the cover keep receiving the rest of the
                    // gesture through the touch listener. Without it, the detector would never see
                    // the later events it needs to report onFling.
                    return true;
                }
            }
    );

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(AppResources.layout.fragment_playback_controls, container, false);

        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            isRtl = true;
        }
        SeekBar seekBar = (SeekBar) rootView.findViewById(AppResources.id.seek_bar);
        int margin = (int) getResources().getDimension(AppResources.dimen.seek_bar_padding);
        // Horizontal padding is forced to zero; only top and bottom get the dimension.
        seekBar.setPadding(0, margin, 0, margin);
        seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));

        ImageView queue = (ImageView) rootView.findViewById(AppResources.id.queue_button);
        queue.setOnClickListener(this);
        // The view found by next_button is kept in playPause and later passed to setButtons as
        // nextButton. The play_pause_button view is kept in ffwd.
        ImageView playPause = (ImageView) rootView.findViewById(AppResources.id.next_button);
        ImageView rev = (ImageView) rootView.findViewById(AppResources.id.previous_button);
        playPause.setOnClickListener(this);
        rev.setOnClickListener(this);

        CheckableTintableImageView ffwd = (CheckableTintableImageView) rootView.findViewById(AppResources.id.play_pause_button);
        CheckableTintableImageView shuffle = (CheckableTintableImageView) rootView.findViewById(AppResources.id.shuffle_button);
        CheckableTintableImageView fav = (CheckableTintableImageView) rootView.findViewById(AppResources.id.favorite_button);
        ffwd.setOnClickListener(this);
        shuffle.setOnClickListener(this);
        fav.setOnClickListener(this);

        TextView artist = (TextView) rootView.findViewById(AppResources.id.artist_text);
        TextView title = (TextView) rootView.findViewById(AppResources.id.title_text);
        TextView ptime = (TextView) rootView.findViewById(AppResources.id.elapsed_time_text);
        TextView tot = (TextView) rootView.findViewById(AppResources.id.total_time_text);
        ImageView cover = (ImageView) rootView.findViewById(AppResources.id.cover_image);
        cover.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector's return value decides whether the cover consumes the event.
                return gestureDetector.onTouchEvent(event);
            }
        });

        // Handle touch buttons
        int controlButtonWidth = (int) DisplayUtils.getControlButtonSize();
        // Only queue, fav and shuffle are resized, each to a square of the control button size.
        queue.getLayoutParams().height = controlButtonWidth;
        queue.getLayoutParams().width = controlButtonWidth;
        fav.getLayoutParams().height = controlButtonWidth;
        fav.getLayoutParams().width = controlButtonWidth;
        shuffle.getLayoutParams().height = controlButtonWidth;
        shuffle.getLayoutParams().width = controlButtonWidth;

        // With no controller, hasQueue keeps its default true.
        if (mediaController != null) {
            hasQueue = mediaController.getQueue().size() > 1; // More than one song to shuffle
        }

        // For example, a queue of one item makes hasQueue false, so shuffle cannot take focus,
        // ignores input and is drawn at 40% opacity.
        shuffle.setFocusable(hasQueue);
        shuffle.setEnabled(hasQueue);
        shuffle.setAlpha(hasQueue ? 1 : 0.4f);

        // UP DOWN FORWARD LEFT RIGHT
        rev.setNextFocusUpId(rev.getId());
        // A direction pointing at the view's own id keeps focus in place at that edge. Down goes
        // to fav when shuffle is unusable, so focus never targets a view that cannot take it.
        rev.setNextFocusDownId(hasQueue ? shuffle.getId() : fav.getId());
        rev.setNextFocusRightId(ffwd.getId());
        if (isRtl) {
            // In RTL, moving left from rev continues into the bottom row instead of stopping.
            rev.setNextFocusLeftId(hasQueue ? shuffle.getId() : fav.getId());
            rev.setNextFocusForwardId(hasQueue ? shuffle.getId() : fav.getId());
        } else {
            rev.setNextFocusLeftId(rev.getId());
            rev.setNextFocusForwardId(ffwd.getId());
        }
        ffwd.setNextFocusUpId(ffwd.getId());
        ffwd.setNextFocusDownId(hasQueue ? shuffle.getId() : fav.getId());
        ffwd.setNextFocusLeftId(rev.getId());
        ffwd.setNextFocusRightId(playPause.getId());
        // Forward order is rev, ffwd, playPause, then shuffle or fav, then fav and nothing after
        // it. In RTL it runs playPause, ffwd, rev, then shuffle or fav, then fav.
        ffwd.setNextFocusForwardId(isRtl ? rev.getId() : playPause.getId());
        playPause.setNextFocusUpId(playPause.getId());
        playPause.setNextFocusDownId(hasQueue ? shuffle.getId() : fav.getId());
        playPause.setNextFocusLeftId(ffwd.getId());
        if (isRtl) {
            playPause.setNextFocusRightId(playPause.getId());
            playPause.setNextFocusForwardId(ffwd.getId());
        } else {
            playPause.setNextFocusRightId(hasQueue ? shuffle.getId() : fav.getId());
            playPause.setNextFocusForwardId(hasQueue ? shuffle.getId() : fav.getId());
        }
        // Shuffle's own neighbours are set only when it can take focus.
        if (hasQueue) {
            shuffle.setNextFocusUpId(ffwd.getId());
            shuffle.setNextFocusDownId(shuffle.getId());
            shuffle.setNextFocusForwardId(fav.getId());
            if (isRtl) {
                shuffle.setNextFocusLeftId(fav.getId());
                shuffle.setNextFocusRightId(rev.getId());
            } else {
                shuffle.setNextFocusLeftId(playPause.getId());
                shuffle.setNextFocusRightId(fav.getId());
            }
        }
        fav.setNextFocusUpId(ffwd.getId());
        fav.setNextFocusDownId(fav.getId());
        fav.setNextFocusForwardId(-1); // No forward focus target after this view
        if (isRtl) {
            fav.setNextFocusLeftId(fav.getId());
            // Without shuffle, right from fav in RTL jumps to rev, the other end of the top row.
            fav.setNextFocusRightId(hasQueue ? shuffle.getId() : rev.getId());
        } else {
            fav.setNextFocusLeftId(hasQueue ? shuffle.getId() : playPause.getId());
            fav.setNextFocusRightId(fav.getId());
        }

        // Argument order matters. ffwd goes in the play/pause slot, title in the title slot and
        // artist in the subtitle slot.
        controlsHolder = new ControlsHolder(seekBar, cover, ffwd, title, artist, ptime, tot, queue);
        // This call must follow the constructor. Until it runs, the holder's four button getters
        // return null, and onClick compares clicked views against them.
        controlsHolder.setButtons(playPause, rev, shuffle, fav);
        return rootView;
    }

    @Override
    protected NowPlayingViews getViews() {
        // Returns null until onCreateView has run.
        return controlsHolder;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The SDK feature flag stays off while this screen is resumed; onPause restores it from
        // the launcher's focus-control setting before the superclass pauses.
        SdkInfo.getInstance().setFeatureEnabled(false);
        // Initial focus goes to the view held as the play/pause button only when the view is not
        // in touch mode.
        if (!controlsHolder.getPlayPauseButton().isInTouchMode()) {
            connectSession();
        }
    }

    @Override
    public void onPause() {
        SdkInfo.getInstance().setFeatureEnabled(LauncherManager.getInstance().getLauncher().getSettings().isFocusControlEnabled());
        super.onPause();
    }

    public void connectSession() {
        // Only requests focus on the play/pause view; it makes no media session call itself.
        controlsHolder.getPlayPauseButton().requestFocus();
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored entirely while there is no controller or getTransportControls() is
        // null.
        if (mediaController == null || mediaController.getTransportControls() == null) {
            return;
        }
        // The two null checks above let every branch below use the transport controls.
        final MediaControllerCompat.TransportControls controls = mediaController.getTransportControls();
        // getAlbumArt returns the shuffle button, so this branch handles shuffle clicks by sending
        // the shuffle custom action without extras.
        if (v == controlsHolder.getAlbumArt()) {
            if (mediaController.getPlaybackState() != null) {
                PlaybackStateCompat.CustomAction action = findCustomAction(
                        "com.bosch.myspin.music.CUSTOM_ACTION_TOGGLE_SHUFFLE", mediaController.getPlaybackState());
                mediaController.getTransportControls().sendCustomAction(action, null);
            }
        } else if (v == controlsHolder.getTitleText()) {
            PlaybackStateCompat.CustomAction action = findCustomAction(
                    "com.bosch.myspin.music.CUSTOM_ACTION_TOGGLE_FAVORITE", mediaController.getPlaybackState());
            // The favourite action is sent with its own extras, and the gate then closes until the
            // next playback state.
            if (favoriteEnabled && action != null) {
                mediaController.getTransportControls().sendCustomAction(action, action.getExtras());
                favoriteEnabled = false;
            }
        } else if (v == controlsHolder.getArtistText()) {
            controls.skipToNext(); // Like goto Next
        } else if (v == controlsHolder.getElapsedText()) {
            controls.skipToPrevious(); // Like goto Prev
        } else {
            // Any other view, such as queue or the play/pause view, is left to the superclass.
            super.onClick(v);
        }
    }

    @Override
    protected void showMetadata(MediaMetadataCompat metadata) {
        super.showMetadata(metadata);
        if (metadata == null) {
            // Only null metadata notifies the callback, after the superclass has shown it.
            callback.onMetadataCleared();
        }
    }

    @Override
    protected void showPlaybackState(PlaybackStateCompat playbackState) {
        super.showPlaybackState(playbackState);
        // Reads the inherited field rather than the argument. When that field is null, neither
        // checked state changes.
        if (this.playbackState != null) {
            PlaybackStateCompat.CustomAction action = findCustomAction(
                    "com.bosch.myspin.music.CUSTOM_ACTION_TOGGLE_SHUFFLE", this.playbackState);
            // The shuffle checked state changes only while shuffle is usable; a missing flag reads
            // as unchecked.
            if (action != null && action.getExtras() != null && hasQueue) {
                controlsHolder.getAlbumArt().setChecked(action.getExtras()
                        .getBoolean("com.bosch.myspin.music.EXTRA_SHUFFLE", false));
            }
            action = findCustomAction("com.bosch.myspin.music.CUSTOM_ACTION_TOGGLE_FAVORITE", this.playbackState);
            if (action != null && action.getExtras() != null) {
                controlsHolder.getTitleText().setChecked(action.getExtras()
                        .getBoolean("com.bosch.myspin.music.EXTRA_FAVORITE", false));
                // Re-arms the favourite click.
                favoriteEnabled = true;
            }
        }
    }

    /**
     * Extends NowPlayingViews with four extra buttons. Its getters are named after other views but
     * return these buttons, and onClick relies on identity comparison against them.
     */
    private class ControlsHolder extends NowPlayingViews {
        private ImageView nextButton, previousButton; // nextButton --> Artist, previousButton --> Elapsed
        private CheckableTintableImageView shuffleButton, favoriteButton; // shuffleButton --> Cover (Album), favoriteButton --> Title

        private ControlsHolder(SeekBar seekBar, ImageView cover, CheckableTintableImageView playPause,
                               TextView title, TextView subTitle, TextView pTime, TextView tTime, ImageView queue) {
            super(seekBar, cover, playPause, title, subTitle, pTime, tTime, queue);
        }

        private void setButtons(ImageView nextButton, ImageView previousButton,
                                CheckableTintableImageView shuffleButton, CheckableTintableImageView favoriteButton) {
            this.nextButton = nextButton;
            this.previousButton = previousButton;
            this.shuffleButton = shuffleButton;
            this.favoriteButton = favoriteButton;
        }

        private CheckableTintableImageView getAlbumArt() {
            return shuffleButton;
        }

        private CheckableTintableImageView getTitleText() {
            return favoriteButton;
        }

        private ImageView getArtistText() {
            return nextButton;
        }

        private ImageView getElapsedText() {
            return previousButton;
        }
    }
}
