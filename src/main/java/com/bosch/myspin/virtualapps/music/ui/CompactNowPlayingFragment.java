/*
 * Shows a compact now-playing strip with title, artist, album art, a seek bar, a play/pause button
 * and two arrow buttons for previous and next. onCreateView sizes the arrows, play/pause button
 * and texts from DisplayUtils.getUnitSize() and the dimension resources. It then hands the shared
 * views to the base class through getViews(). On a metadata change, the strip first switches
 * between the controls and the empty text, and then lets the base class fill in the content. Both
 * taps and focus-control key events end in onClick, which sends the skip commands itself and
 * passes every other view to the base class.
 */
package com.bosch.myspin.virtualapps.music.ui;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.util.TypedValue;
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
import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlEvent;
import com.bosch.myspin.virtualapps.common.ui.ArrowDrawable;
import com.bosch.myspin.virtualapps.common.ui.CheckableTintableImageView;

/**
 * A fragment for showing now playing details and controls.
 */
public class CompactNowPlayingFragment extends NowPlayingFragment implements FocusEventHandler {

    /**
     * Compared by identity in onClick to choose between skipToPrevious and skipToNext; the focus
     * handler also sets their pressed state and clicks them.
     */
    private ImageView previousButton;
    private ImageView nextButton;
    /**
     * Hidden together with the play/pause button while no metadata is known, with emptyText shown
     * in their place.
     */
    private View controlsLayout;
    private TextView emptyText;

    /**
     * Built in onCreateView and null before it runs; the elapsed, duration and queue slots stay
     * null, so the base class skips the duration text and no clicked view matches the queue
     * button.
     */
    private NowPlayingViews views;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.LayoutIds.compact_now_playing, container, false);
        // Size unit for this layout in pixels; the slider placeholder and play/pause button are
        // two units high and the play/pause padding is 0.35 units, each truncated to int, e.g. a
        // unit of 50 gives 100 px and 17 px padding.
        float scaleFactor = DisplayUtils.getUnitSize();

        View placeholderSlider = view.findViewById(AppResources.ViewIds.compact_placeholder_slider);
        ViewGroup.LayoutParams layoutParams = placeholderSlider.getLayoutParams();
        int buttonHeight = (int) (2.0f * scaleFactor);
        layoutParams.height = buttonHeight;
        previousButton = (ImageView) view.findViewById(AppResources.ViewIds.compact_previous);
        nextButton = (ImageView) view.findViewById(AppResources.ViewIds.compact_next);
        int color = ContextCompat.getColor(getActivity(),
                AppResources.ColorIds.arrow_color);
        float arrowSize = getResources().getDimension(AppResources.DimenIds.arrow_size);
        float inset = getResources().getDimension(AppResources.DimenIds.arrow_inset);
        // Each button gets its own ArrowDrawable built from the same color, size and inset.
        ArrowDrawable previousArrow = new ArrowDrawable(color, arrowSize, inset);
        ArrowDrawable nextArrow = new ArrowDrawable(color, arrowSize, inset);
        previousButton.setImageDrawable(previousArrow);
        nextButton.setImageDrawable(nextArrow);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        controlsLayout = view.findViewById(AppResources.ViewIds.compact_controls);
        emptyText = (TextView) view.findViewById(AppResources.ViewIds.compact_empty_text);
        // getDimension already returns pixels, so COMPLEX_UNIT_PX keeps the size from being scaled
        // again; the texts here are 1.3 times their dimension, e.g. 20 px becomes 26 px.
        emptyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(AppResources.DimenIds.empty_text_size) * 1.3f);
        SeekBar seekBar = (SeekBar) view.findViewById(AppResources.ViewIds.compact_seek_bar);
        // Clears the SeekBar's padding so its track uses the whole view.
        seekBar.setPadding(0, 0, 0, 0);
        CheckableTintableImageView playPause = (CheckableTintableImageView) view.findViewById(AppResources.ViewIds.compact_play_pause);
        playPause.setOnClickListener(this);
        playPause.getLayoutParams().height = buttonHeight;
        playPause.getLayoutParams().width = buttonHeight;
        int padding = (int) (scaleFactor * 0.35f);
        playPause.setPadding(padding, padding, padding, padding);
        playPause.setOnClickListener(this);
        TextView title = (TextView) view.findViewById(AppResources.ViewIds.compact_title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(AppResources.DimenIds.title_text_size) * 1.3f);
        TextView artist = (TextView) view.findViewById(AppResources.ViewIds.compact_artist);
        artist.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(AppResources.DimenIds.artist_text_size) * 1.3f);
        ImageView albumArt = (ImageView) view.findViewById(AppResources.ViewIds.compact_album_art);
        // The three trailing nulls are the elapsed text, duration text and queue button, which
        // this layout does not have.
        views = new NowPlayingViews(seekBar, albumArt, playPause, title, artist, null, null, null);
        return view;
    }

    @Override
    protected NowPlayingViews getViews() {
        return views;
    }

    @Override
    public void onClick(View view) {
        // Next, previous and play/pause clicks are all ignored while there is no controller or its
        // getTransportControls() is null.
        if ((null != mediaController) && (mediaController.getTransportControls() != null)) {
            final MediaControllerCompat.TransportControls controller = mediaController.getTransportControls();
            if (view == nextButton) {
                controller.skipToNext();
            } else if (view == previousButton) {
                controller.skipToPrevious();
            } else {
                // Play/pause and queue clicks are decided in the base class.
                super.onClick(view);
            }
        }
    }

    /**
     * Null metadata dims both arrows to 30% alpha and swaps the controls and play/pause button for
     * the empty text; any other metadata restores full alpha and brings the controls back.
     */
    private void updateButtonState(MediaMetadataCompat metadata) {
        if (metadata == null) {
            previousButton.setAlpha(0.3f);
            nextButton.setAlpha(0.3f);
            controlsLayout.setVisibility(View.GONE);
            views.getPlayPauseButton().setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            previousButton.setAlpha(1.0f);
            nextButton.setAlpha(1.0f);
            controlsLayout.setVisibility(View.VISIBLE);
            views.getPlayPauseButton().setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void showMetadata(MediaMetadataCompat metadata) {
        // Runs for every metadata change, including the null that the base class sends when there
        // is no controller or the session is destroyed.
        updateButtonState(metadata);
        super.showMetadata(metadata);
    }

    /**
     * Key codes 1000 and 1002 are handled like D-pad up/left, 1001 and 1003 like D-pad down/right.
     * Action 1011 is handled like a key release. Events with other actions are consumed.
     */
    @Override
    public boolean handleFocusEvent(MySpinFocusControlEvent focusControlData) {
        // Starts true, so only an unlisted key code inside a down, up or 1011 event returns false.
        boolean success = true;
        int pressedButton = focusControlData.getKeyCode();
        // A key down only shows the matching button as pressed; nothing is sent to the controller
        // until the release.
        if (focusControlData.getAction() == KeyEvent.ACTION_DOWN) {
            switch (pressedButton) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case 1001:
                case 1003:
                    nextButton.setPressed(true);
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case 1000:
                case 1002:
                    previousButton.setPressed(true);
                    break;

                case KeyEvent.KEYCODE_ENTER:
                    views.getPlayPauseButton().setPressed(true);
                    break;

                default:
                    success = false;
                    break;
            }
        } else if (focusControlData.getAction() == KeyEvent.ACTION_UP ||
                focusControlData.getAction() == 1011) {
            // The release clears the pressed look and clicks the button, which runs onClick; e.g.
            // a D-pad right release leads to skipToNext().
            switch (pressedButton) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case 1001:
                case 1003:
                    nextButton.setPressed(false);
                    nextButton.performClick();
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case 1000:
                case 1002:
                    previousButton.setPressed(false);
                    previousButton.performClick();
                    break;

                case KeyEvent.KEYCODE_ENTER:
                    views.getPlayPauseButton().setPressed(false);
                    // performClick goes through the base onClick, which calls pause() or play()
                    // depending on the button's checked state.
                    views.getPlayPauseButton().performClick();
                    break;

                default:
                    success = false;
                    break;
            }
        }
        return success;
    }
}
