/*
 * Shows the full now-playing screen with a seek bar, elapsed and total time, title, artist, album
 * art, and play/pause, skip and queue buttons. While resumed, it turns the SDK's focus control
 * off, and on pause it restores the launcher's setting. Focus events are dispatched by action: a
 * key down marks a button as pressed, a key up or 1011 clicks it, and 1010 starts long-press
 * scrubbing on the NowPlayingSeekBar. The longPressActive flag is set by a long-press start and
 * cleared when the scrub ends or the fragment pauses. It decides whether a later release of a skip
 * key clicks the button or ends the scrub.
 */
package com.bosch.myspin.virtualapps.music.ui;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bosch.myspin.keyboardlib.AppResources;
import com.bosch.myspin.keyboardlib.DisplayUtils;
import com.bosch.myspin.keyboardlib.FocusEventHandler;
import com.bosch.myspin.launcherlib.LauncherManager;
import com.bosch.myspin.serversdk.SdkInfo;
import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlEvent;
import com.bosch.myspin.virtualapps.common.ui.CheckableTintableImageView;
import com.bosch.myspin.virtualapps.music.ui.customviews.NowPlayingSeekBar;

/**
 * This class is responsible for showing details and the controls for now playing.
 */
public class FullNowPlayingFragment extends NowPlayingFragment implements FocusEventHandler {
    /**
     * Kept as a NowPlayingSeekBar for its long-press API and state; it is also stored in views for
     * the base class.
     */
    private NowPlayingSeekBar seekBar;
    private FullViews views;
    /**
     * True from a 1010 long-press start until handleLongPressEnd or onPause; while it is true,
     * releasing a skip key ends the scrub instead of skipping.
     */
    private boolean longPressActive = false;

    @Override protected NowPlayingViews getViews() {
        return getFullViews();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.LayoutIds.full_now_playing, container, false);
        seekBar = (NowPlayingSeekBar) view.findViewById(AppResources.ViewIds.full_seek_bar);
        seekBar.setPadding(0, (int) (getResources().getDimension(AppResources.DimenIds.seek_bar_padding_top)), 0, 0);
        // Both listeners hold the fragment weakly and call back into the base class to pause
        // progress ticks and to seek on release.
        seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
        seekBar.setOnSeekBarLongPressListener(new LongPressListener(this));
        ImageView queue = (ImageView) view.findViewById(AppResources.ViewIds.full_queue);
        queue.setOnClickListener(this);
        ImageView skipNext = (ImageView) view.findViewById(AppResources.ViewIds.full_skip_next);
        ImageView skipPrevious = (ImageView) view.findViewById(AppResources.ViewIds.full_skip_previous);
        skipNext.setOnClickListener(this);
        skipPrevious.setOnClickListener(this);
        CheckableTintableImageView playPause = (CheckableTintableImageView) view.findViewById(AppResources.ViewIds.full_play_pause);
        playPause.setOnClickListener(this);
        TextView title = (TextView) view.findViewById(AppResources.ViewIds.full_title);
        TextView artist = (TextView) view.findViewById(AppResources.ViewIds.full_artist);
        TextView elapsedText = (TextView) view.findViewById(AppResources.ViewIds.full_elapsed);
        TextView durationText = (TextView) view.findViewById(AppResources.ViewIds.full_duration);
        ImageView albumArt = (ImageView) view.findViewById(AppResources.ViewIds.full_album_art);

        // The queue button is one unit square, truncated to int.
        int buttonHeight = (int) DisplayUtils.getUnitSize();
        queue.getLayoutParams().height = buttonHeight;
        queue.getLayoutParams().width = buttonHeight;

        // The queue view goes in the last slot, so the base onClick turns clicks on it into
        // callback.showPlaylist().
        views = new FullViews(seekBar, albumArt, playPause, title, artist, elapsedText, durationText, queue);
        // The skip buttons live only in FullViews; the argument order is next, then previous.
        views.setSkipButtons(skipNext, skipPrevious);
        return view;
    }

    @Override
    public void onPause() {
        // Restores the launcher's focus-control setting that onResume turned off, and ends a
        // running scrub so the flag and seek bar are not left in long-press state.
        SdkInfo.getInstance().setFocusControlEnabled(LauncherManager.getInstance().getLauncher().getSettings().isFocusControlEnabled());
        if (seekBar.getSeekBarState() == NowPlayingSeekBar.SeekBarState.LONG_PRESSED) {
            longPressActive = false;
            seekBar.stopLongPressHandling();
        }
        // The base onPause then unregisters the session callback and shuts the executor down.
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after super.onResume(), so the session is already connected when the SDK's focus
        // control is switched off.
        SdkInfo.getInstance().setFocusControlEnabled(false);
    }

    /**
     * Null until onCreateView has run.
     */
    protected FullViews getFullViews() {
        return views;
    }

    @Override
    public void onClick(View view) {
        if ((null != mediaController) && (mediaController.getTransportControls() != null)) {
            final MediaControllerCompat.TransportControls controller = mediaController.getTransportControls();
            // Skip buttons are matched by identity against FullViews; other views go to the base
            // class for play/pause and queue handling.
            if (view == views.getNextButton()) {
                controller.skipToNext();
            } else if (view == views.getPreviousButton()) {
                controller.skipToPrevious();
            } else {
                super.onClick(view);
            }
        }
    }

    /**
     * Key codes 1000 and 1002 are handled like D-pad up/left, 1001 and 1003 like D-pad down/right.
     * Action 1010 starts the long press handling, action 1011 is handled like a key release.
     */
    @Override
    public boolean handleFocusEvent(MySpinFocusControlEvent focusControlData) {
        // Actions other than down, up, 1011 and 1010 return false, so they are not consumed.
        boolean success = false;
        if (focusControlData.getAction() == KeyEvent.ACTION_DOWN) {
            success = handleKeyDown(focusControlData);
        } else if (focusControlData.getAction() == KeyEvent.ACTION_UP) {
            success = handleKeyUp(focusControlData);
        } else if (focusControlData.getAction() == 1011) {
            success = handleKeyUp(focusControlData);
        } else if (focusControlData.getAction() == 1010) {
            success = handleLongPressStart(focusControlData);
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Only sets the pressed look; the matching command is sent on release by handleKeyUp. The skip
     * buttons are null-checked because FullViews leaves them null until setSkipButtons runs.
     */
    private boolean handleKeyDown(MySpinFocusControlEvent focusControlData) {
        int pressedButton = focusControlData.getKeyCode();
        boolean success = false;
        switch (pressedButton) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case 1001:
            case 1003:
                success = true;
                ImageView tv = views.getNextButton();
                if (tv != null) {
                    tv.setPressed(true);
                }
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case 1000:
            case 1002:
                success = true;
                tv = views.getPreviousButton();
                if (tv != null) {
                    tv.setPressed(true);
                }
                break;

            case KeyEvent.KEYCODE_ENTER:
                success = true;
                views.getPlayPauseButton().setPressed(true);
                break;

            default:
                break;
        }
        return success;
    }

    /**
     * Down, right and 1003 scrub forward (direction 1), and left, up and 1002 scrub back
     * (direction -1); other codes, including 1000 and 1001, return false and leave longPressActive
     * unchanged.
     */
    private boolean handleLongPressStart(MySpinFocusControlEvent focusControlData) {
        boolean success = false;
        int keycode = focusControlData.getKeyCode();
        switch (keycode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case 1003:
                success = true;
                seekBar.startLongPressHandling(1);
                this.longPressActive = true;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case 1002:
                success = true;
                seekBar.startLongPressHandling(-1);
                this.longPressActive = true;
                break;
            default:
                break;
        }
        return success;
    }

    /**
     * Clears longPressActive and stops the scrub for the listed codes; any other key code leaves
     * both unchanged.
     */
    private void handleLongPressEnd(MySpinFocusControlEvent focusControlData) {
        switch (focusControlData.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT  :
            case KeyEvent.KEYCODE_DPAD_UP    :
            case KeyEvent.KEYCODE_DPAD_RIGHT :
            case KeyEvent.KEYCODE_DPAD_DOWN  :
            case 1002 :
            case 1003 :
            this.longPressActive = false;
            seekBar.stopLongPressHandling();
            break;
            default:
                break;
        }
    }

    /**
     * ENTER always clicks play/pause, while the skip keys go through finishKeyPress, which checks
     * longPressActive first.
     */
    private boolean handleKeyUp(MySpinFocusControlEvent focusControlData) {
        boolean success = false;
        int pressedButton = focusControlData.getKeyCode();
        switch (pressedButton) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case 1001:
            case 1003:
                success = true;
                ImageView tv = views.getNextButton();
                if (tv != null) {
                    tv.setPressed(false);
                    finishKeyPress(focusControlData, tv);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case 1000:
            case 1002:
                success = true;
                tv = views.getPreviousButton();
                if (tv != null) {
                    tv.setPressed(false);
                    finishKeyPress(focusControlData, tv);
                }
                break;
            case KeyEvent.KEYCODE_ENTER:
                success = true;
                views.getPlayPauseButton().setPressed(false);
                views.getPlayPauseButton().performClick();
                break;
            default:
                break;
        }
        return success;
    }

    /**
     * Example: 1010 with D-pad right starts scrubbing with direction 1 and sets longPressActive,
     * so the following ACTION_UP for D-pad right ends the scrub here without skipping. A plain
     * down/up pair for D-pad right instead clicks next and calls skipToNext().
     */
    private void finishKeyPress(MySpinFocusControlEvent focusControlData,
                                View view) {
        if (this.longPressActive) {
            handleLongPressEnd(focusControlData);
        } else {
            view.performClick();
        }
    }

    /**
     * Adds the next and previous buttons, which NowPlayingViews has no slots for; they are set
     * after construction through setSkipButtons.
     */
    private class FullViews extends NowPlayingViews {

        private ImageView nextButton;
        private ImageView previousButton;

        private FullViews(SeekBar seekBar, ImageView albumArt, CheckableTintableImageView playPauseButton, TextView titleText, TextView artistText, TextView elapsedText, TextView durationText, ImageView viewButton) {
            super(seekBar, albumArt, playPauseButton, titleText, artistText, elapsedText, durationText, viewButton);
        }

        private void setSkipButtons(ImageView nextButton, ImageView previousButton) {
            this.nextButton = nextButton;
            this.previousButton = previousButton;
        }

        private ImageView getNextButton() {
            return nextButton;
        }

        private ImageView getPreviousButton() {
            return previousButton;
        }
    }

    @Override
    protected void showMetadata(MediaMetadataCompat metadata) {
        // The base call fills in or blanks the views before the host is asked to show the
        // playlist.
        super.showMetadata(metadata);
        // if an empty queue was detected, inform the main activity so that the playlist fragment can
        // be shown!
        if (metadata == null) {
            callback.showPlaylist();
        }
    }

    @Override
    protected void startProgressUpdates() {
        // The ticks run updateProgress, which would overwrite the scrubbed position from the
        // playback state, so none are started while the seek bar is LONG_PRESSED.
        if (this.seekBar.getSeekBarState() == NowPlayingSeekBar.SeekBarState.LONG_PRESSED) {
            return;
        }
        super.startProgressUpdates();
    }

}
