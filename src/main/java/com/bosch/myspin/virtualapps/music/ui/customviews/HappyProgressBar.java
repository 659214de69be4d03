/*
 * Shows the title, cover art and playback progress of the current item, with a background that
 * changes when focused. updateMetadata sets the text, art and duration and shows or hides the
 * view. updatePlaybackState stores the latest state and starts or stops a repeating timer. While
 * playing, a one-thread scheduler fires every 500 ms, first after 100 ms, and posts updateProgress
 * to the handler's thread. updateProgress extrapolates the position from the stored state and
 * divides it by the duration. Attaching restarts the timer if the stored state is playing, and
 * detaching cancels it and drops pending posts.
 */
package com.bosch.myspin.virtualapps.music.ui.customviews;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.myspin.keyboardlib.AlbumArtLoader;
import com.bosch.myspin.keyboardlib.AppResources;
import com.bosch.myspin.keyboardlib.ViewStyler;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This is the custom progress bar.
 */
public class HappyProgressBar extends FrameLayout {
    /**
     * Milliseconds between progress refreshes, also used as the idle timeout of the scheduler
     * thread.
     */
    private static final long PROGRESSBAR_UPDATE_INTERNAL = 500;

    private TextView mTextView;
    private ImageView mAlbumArtImageView;
    private ProgressView mProgressView;
    private PlaybackStateCompat mLastPlaybackState;
    /**
     * Milliseconds; 0 means unknown, and the bar is then drawn empty.
     */
    private long mDuration;

    private final ScheduledExecutorService mExecutorService = createExecutor();
    /**
     * Bound to the looper of the thread that constructs the view, so updateProgress runs there and
     * not on the scheduler thread.
     */
    private final Handler mProgressViewUpdateHandler = new Handler();
    private ScheduledFuture<?> mScheduleFuture;
    private final Runnable mUpdateProgressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    public HappyProgressBar(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    public HappyProgressBar(Context context) {
        super(context);
        init();
    }

    public HappyProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HappyProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private static ScheduledExecutorService createExecutor() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        executor.setKeepAliveTime(PROGRESSBAR_UPDATE_INTERNAL, TimeUnit.MILLISECONDS);
        // The single thread ends after 500 ms without work, so no thread stays alive while the
        // timer is stopped.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes updates after a re-attach, under the same conditions updatePlaybackState uses to
        // start them.
        if (mLastPlaybackState != null
                && mLastPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && mLastPlaybackState.getPosition() >= 0) {
            schedulePeriodicProgressViewUpdate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopPeriodicProgressViewUpdate();
        // Also drops an update already posted by the scheduler before the cancel took effect.
        mProgressViewUpdateHandler.removeCallbacks(mUpdateProgressTask);
        super.onDetachedFromWindow();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(AppResources.layout.view_happy_progress_bar, this, true);
        mAlbumArtImageView = (ImageView) findViewById(AppResources.id.progress_bar_album_art);
        mTextView = (TextView) findViewById(AppResources.id.progress_bar_text);
        mProgressView = (ProgressView) findViewById(AppResources.id.progress_bar_progress);
        ViewStyler.applyBackground(getContext(), this);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            // Focus uses the highlight colour; losing focus restores the default background.
            ViewStyler.applyBackground(getContext(), this, AppResources.color.focus_highlight);
        } else {
            ViewStyler.applyBackground(getContext(), this);
        }
    }

    private void updateProgress() {
        if (mLastPlaybackState == null) {
            return;
        }
        long currentPosition = mLastPlaybackState.getPosition();
        if (mLastPlaybackState.getState() != PlaybackStateCompat.STATE_PAUSED) {
            // Calculate the elapsed time between the last position update and now and unless
            // paused, we can assume (delta * speed) + current position is approximately the
            // latest position.
            long timeDelta = SystemClock.elapsedRealtime() - mLastPlaybackState.getLastPositionUpdateTime();
            currentPosition += (int) timeDelta * mLastPlaybackState.getPlaybackSpeed();
        }
        // Guards the division; an unknown or cleared duration shows 0.
        if (mDuration > 0) {
            mProgressView.setProgress(1.0f * currentPosition / mDuration);
        } else {
            mProgressView.setProgress(0f);
        }
    }

    private void schedulePeriodicProgressViewUpdate() {
        // Cancelling first keeps at most one repeating task alive.
        stopPeriodicProgressViewUpdate();

        // Execute a task on a repeat interval, enabling periodic updates of the progress view
        if (!mExecutorService.isShutdown()) {
            mScheduleFuture = mExecutorService.scheduleAtFixedRate(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The scheduler thread only posts; the view is touched on the
                            // handler's thread.
                            mProgressViewUpdateHandler.post(mUpdateProgressTask);
                        }
                    }, 100,
                    PROGRESSBAR_UPDATE_INTERNAL,
                    TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Stop the periodic update of the progress view by cancelling the timer task.
     */
    public void stopPeriodicProgressViewUpdate() {
        if (mScheduleFuture != null) {
            // cancel(false) lets a tick already running finish, so one post may still arrive.
            mScheduleFuture.cancel(false);
            mScheduleFuture = null;
        }
    }

    public void updatePlaybackState(PlaybackStateCompat state) {
        mLastPlaybackState = state;
        if (mLastPlaybackState != null) {
            if (mLastPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                // Schedules only when the value read as current position, getPosition(), is 0 or more.
                if (mLastPlaybackState.getPosition() >= 0) {
                    // With an unknown (negative) position, no timer is started and a running one
                    // is left as it is.
                    schedulePeriodicProgressViewUpdate();
                }
            } else if (mLastPlaybackState.getState() == PlaybackStateCompat.STATE_ERROR ||
                    mLastPlaybackState.getState() == PlaybackStateCompat.STATE_STOPPED) {
                // Error and stopped hide the view and clear it through updateMetadata, then stop
                // the timer.
                updateMetadata(null);
                stopPeriodicProgressViewUpdate();
            } else {
                // Paused, buffering and other states freeze the bar at one computed value.
                stopPeriodicProgressViewUpdate();
                updateProgress();
            }
        } else {
            // A null state only empties the bar.
            mProgressView.setProgress(0f);
        }
    }

    public void updateMetadata(MediaMetadataCompat metadata) {
        if (metadata == null) {
            mTextView.setText("");
            mDuration = 0;
            mAlbumArtImageView.setImageResource(0);
            mProgressView.setProgress(0f);
            // INVISIBLE keeps the view's layout space while hiding it.
            setVisibility(INVISIBLE);
        } else {
            setVisibility(VISIBLE);
            mTextView.setText(metadata.getDescription().getTitle());
            try {
                // Any parse failure leaves the duration at 0, which updateProgress treats as
                // unknown.
                mDuration = Long.parseLong("" + metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
            } catch (NumberFormatException e) {
                mDuration = 0;
            }
            AlbumArtLoader.load(getResources(), metadata.getDescription().getIconUri(), mAlbumArtImageView);
        }
    }
}
