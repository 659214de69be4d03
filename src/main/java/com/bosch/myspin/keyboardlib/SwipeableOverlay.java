package com.bosch.myspin.keyboardlib;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.myspin.serversdk.ConnectedScreenConfiguration;

/**
 * The content of the keyboard in locked mode. It contains a {@link SwipeableCircularView} and, if configured in the
 * {@code ConnectedScreenConfiguration}, a logo and a label.
 * <p/>
 * The user has to swipe this {@code SwipeableOverlay} away to unlock it.
 */
public class SwipeableOverlay extends RelativeLayout {

    /**
     * Callback contract for the swipe. Each animation's end listener captures the callback that
     * was current when that animation started.
     */
    private static final MySpinLogger.LogCategory logTag = MySpinLogger.LogCategory.UI;

    /**
     * Callback to listen for swiping events.
     */
    public interface SwipeCallback {
        /**
         * Called when the user has touched down on the overlay.
         */
        void onTouchedDown();

        /**
         * Called when the user had completed the swipe away gesture.
         */
        void onSwipedAway();

        /**
         * Called when the user aborted the swipe/drag gesture and no unlock event was triggered.
         */
        void onSwipedBack();
    }

    /**
     * The event types which are reported to the {@link SwipeCallback} when an animation has ended.
     */
    private enum SwipeEvent {
        TOUCHED_DOWN, SWIPED_AWAY, SWIPED_BACK
    }

    private enum Axis {X,Y}

    /**
     * Touch gesture listener that handles the swipe away gesture.
     * <p/>
     * The swipe away gesture uses the scroll position of this {@code SwipeableOverlay}, depending on the display
     * rotation.
     */
    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // The down event is kept so it can be replayed if a swipe-back is interrupted.
            callback.onTouchedDown();
            swiping = true;
            lastTouchEvent = e;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // delta is the travel toward the unlock side and is negative or 0. Movement the other
            // way is clamped to 0, so it never counts. The unlock side follows the display: up at
            // 0, left at 90, down at 180 and right at 270.
            float delta;
            float absVelocity;
            switch (display.getRotation()) {
                case Surface.ROTATION_0:
                    delta = Math.min(0, e2.getRawY() - e1.getRawY());
                    absVelocity = Math.abs(velocityY);
                    break;
                case Surface.ROTATION_90:
                    delta = Math.min(0, e2.getRawX() - e1.getRawX());
                    absVelocity = Math.abs(velocityX);
                    break;
                case Surface.ROTATION_180:
                    delta = Math.min(0, e1.getRawY() - e2.getRawY());
                    absVelocity = Math.abs(velocityY);
                    break;
                case Surface.ROTATION_270:
                    delta = Math.min(0, e1.getRawX() - e2.getRawX());
                    absVelocity = Math.abs(velocityX);
                    break;
                default:
                    delta = 0;
                    absVelocity = 0;
                    break;
            }

            // A fling unlocks only if it moves toward the unlock side, is faster than 3000 px/s
            // and covers more than a fifth of the larger screen side, for example over 384px on a
            // 1920px screen. Otherwise returning false leaves the release to the distance check in
            // the touch listener.
            if (delta < 0 && absVelocity > 3000 && Math.abs(delta) > screenDimension * 0.2) {
                swipeAwayAndUnlock(absVelocity);
                return true;
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The offset comes from the total distance since the down event e1, not from the
            // per-call distances, so the content stays under the finger. Dragging away from the
            // unlock side is clamped at 0. At 180 and 270 the offset is negative.
            switch (display.getRotation()) {
                case Surface.ROTATION_0:
                    setScrollY((int) Math.max(e1.getRawY() - e2.getRawY(), 0));
                    break;
                case Surface.ROTATION_90:
                    setScrollX((int) Math.max(e1.getRawX() - e2.getRawX(), 0));
                    break;
                case Surface.ROTATION_180:
                    setScrollY((int) Math.min(e1.getRawY() - e2.getRawY(), 0));
                    break;
                case Surface.ROTATION_270:
                    setScrollX((int) Math.min(e1.getRawX() - e2.getRawX(), 0));
                    break;
            }
            return false;
        }

        //region unused member methods
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public void onLongPress(MotionEvent e) {

        }
        //endregion

    };

    private MotionEvent lastTouchEvent;
    /**
     * This is set on touch down and cleared when a swipe-back starts. While it is true, a running
     * swipe-back animation cancels itself.
     */
    private volatile boolean swiping;

    private final Display display;
    private final Context context;

    /**
     * The larger side of the screen in pixels.
     */
    private final int screenDimension;

    /**
     * The default icon size in pixels.
     */
    private final int iconSize;

    private final SwipeableCircularView swipeView;
    private final RelativeLayout container;
    private SwipeCallback callback;
    private View centerView;
    private TextView label;

    /**
     * Creates a swipeable overlay.
     *
     * @param context the context
     */
    public SwipeableOverlay(Context context) {
        super(context);
        this.context = context;

        // initialize the lockscreen view
        setBackgroundColor(Color.TRANSPARENT);
        this.display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // 45dp, for example 135px at density 3.
        this.iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, metrics);
        // This is taken once, so it is the same in every rotation. All thresholds and offsets use
        // this larger side.
        this.screenDimension = Math.max(metrics.heightPixels, metrics.widthPixels);

        FrameLayout.LayoutParams lockScreenParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        container = new RelativeLayout(context);
        container.setLayoutParams(lockScreenParams);
        container.setBackgroundColor(Color.BLACK);

        // initialize the circular view and set the view params
        swipeView = new SwipeableCircularView(context);

        final RelativeLayout.LayoutParams circleParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout.TRUE, which enables the rule.
        circleParams.addRule(CENTER_IN_PARENT, -1);
        swipeView.setLayoutParams(circleParams);
        container.addView(swipeView);
        addView(container);
    }

    /**
     * Configures the {@code SwipeableOverlay}.
     *
     * @param configuration {@code ConnectedScreenConfiguration}
     * @param message       the message which is passed to the swipeable circular view
     * @param callback      the callback for listening for swipe events. Must not be {@code null}
     * @param typeface      the typeface of the texts
     */
    public void configure(ConnectedScreenConfiguration configuration, String message, SwipeCallback callback, Typeface typeface) {
        // This must be set before any touch, because onDown and the animation listeners call it
        // without a null check.
        this.callback = callback;

        swipeView.configure(configuration, message, typeface);

        // add logo and label only if they are enabled and configured
        if (configuration.isLogoEnabled() && configuration.getLogoFactory() != null
                && configuration.getLabelText() != null) {

            RelativeLayout.LayoutParams circleParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
            circleParams.addRule(CENTER_IN_PARENT, -1);

            // add image
            centerView = configuration.getLogoFactory().apply(context.getApplicationContext(), container);
            // The logo is centred at iconSize by iconSize; updateOrientation later moves it off
            // centre.
            centerView.setLayoutParams(circleParams);
            container.addView(centerView);

            RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, iconSize);
            infoParams.addRule(CENTER_IN_PARENT, -1);

            // add info label
            label = new TextView(context);
            label.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            label.setGravity(Gravity.CENTER);
            label.setLayoutParams(infoParams);
            label.setTextColor(Color.WHITE);
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            label.setTypeface(typeface);
            label.setText(configuration.getLabelText());
            container.addView(label);

        }

        // activate the swipe action, with or without logo and label
        GestureDetector gestureDetector = new GestureDetector(context, gestureListener);
        attachSwipeListener(gestureDetector);

    }

    /**
     * Configures the {@link View.OnTouchListener} to track the swipe away gesture.
     *
     * @param gestureDetector the gesture detector to use
     */
    private void attachSwipeListener(final GestureDetector gestureDetector) {
        setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean touched = gestureDetector.onTouchEvent(event);

                // Release handling runs only when the detector did not consume the event, that is,
                // when no fling already unlocked. Beyond half the larger side, for example 960px
                // on a 1920px screen, the unlock is completed with a scroll-based duration.
                // Otherwise the overlay snaps back.
                if (!touched && (event.getAction() == MotionEvent.ACTION_CANCEL ||
                        event.getAction() == MotionEvent.ACTION_UP)) {

                    float distance;
                    int rotation = display.getRotation();
                    MySpinLogger.logDebug(logTag, "SwipeableOverlay/onTouch/display rotation [displayRotation="
                            + rotation + "]");
                    switch (rotation) {
                        case Surface.ROTATION_0:
                            distance = getScrollY();
                            break;
                        case Surface.ROTATION_90:
                            distance = getScrollX();
                            break;
                        case Surface.ROTATION_180:
                            distance = getScrollY();
                            break;
                        case Surface.ROTATION_270:
                            distance = getScrollX();
                            break;
                        default:
                            distance = 0;
                            break;
                    }

                    // abs is needed because the offset is negative at 180 and 270.
                    if (Math.abs(distance) > screenDimension * 0.5) {
                        swipeAwayAndUnlock(0);
                    }
                    else {
                        swipeBackToLockedMode();
                    }
                }
                return touched;
            }
        });

    }

    /**
     * Updates the rotation and offset of the overlay.
     */
    public void updateOrientation() {
        MySpinLogger.logDebug(logTag, "SwipeableOverlay/updateOrientation");

        // update the rotation of the swipable circular view
        updateViewsRotation(swipeView, centerView, label);

        // calculate the distance of the logo and info label to the center of the screen
        int rotation = display.getRotation();
        MySpinLogger.logDebug(logTag, "SwipeableOverlay/display rotation [displayRotation="
                + rotation + "]");
        // logo
        if (centerView != null) {
            // The label centre sits half an icon inside the edge, so its outer edge lies
            // screenDimension / 2 from the centre, and the logo sits one icon further in. With
            // 1920px and 135px icons, the label offset is 892.5px and the logo offset 757.5px.
            // Offsets point away from the unlock side.
            switch (rotation) {
                case Surface.ROTATION_0:
                    // portrait mode
                    centerView.setTranslationY(screenDimension * 0.5f - iconSize * 1.5f);
                    centerView.setTranslationX(0);
                    break;
                case Surface.ROTATION_180:
                    centerView.setTranslationY(screenDimension * (-0.5f) + iconSize * 1.5f);
                    centerView.setTranslationX(0);
                    break;
                case Surface.ROTATION_90:
                    centerView.setTranslationX(screenDimension * 0.5f - iconSize * 1.5f);
                    centerView.setTranslationY(0);
                    break;
                case Surface.ROTATION_270:
                    centerView.setTranslationX(screenDimension * (-0.5f) + iconSize * 1.5f);
                    centerView.setTranslationY(0);
                    break;
                default:
                    break;
            }
        }

        // info label
        if (label != null) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    // portrait mode
                    label.setTranslationY(screenDimension * 0.5f - iconSize * 0.5f);
                    label.setTranslationX(0);
                    break;
                case Surface.ROTATION_180:
                    label.setTranslationY(screenDimension * (-0.5f) + iconSize * 0.5f);
                    label.setTranslationX(0);
                    break;
                case Surface.ROTATION_90:
                    label.setTranslationX(screenDimension * 0.5f - iconSize * 0.5f);
                    label.setTranslationY(0);
                    break;
                case Surface.ROTATION_270:
                    label.setTranslationX(screenDimension * (-0.5f) + iconSize * 0.5f);
                    label.setTranslationY(0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Updates the Rotation values of the logo, info label and swipable circular view.
     *
     * @param views
     *         the views to update
     */
    private void updateViewsRotation(View... views) {
        MySpinLogger.logDebug(logTag, "SwipeableOverlay/updateViewsRotation");
        int rotation = display.getRotation();
        MySpinLogger.logDebug(logTag, "SwipeableOverlay/display rotation [displayRotation="
                + rotation + "]");
        // Views are turned opposite to the display rotation: 90 gives -90 and 270 gives 90.
        switch (rotation) {
            case Surface.ROTATION_0:
                rotateViews(0, views);
                break;
            case Surface.ROTATION_180:
                rotateViews(180, views);
                break;
            case Surface.ROTATION_90:
                rotateViews(-90, views);
                break;
            case Surface.ROTATION_270:
                rotateViews(90, views);
                break;
            default:
                break;
        }
    }

    private void rotateViews(float rotation, View... views) {
        for (View view : views) {
            // centerView and label stay null until configure adds them.
            if (view != null) {
                view.setRotation(rotation);
            }
        }
    }

    /**
     * Swipes/animates the lock screen back to locked position, without unlocking the display.
     */
    private void swipeBackToLockedMode() {
        MySpinLogger.logDebug(logTag, "SwipeableOverlay/swipeBackToLockedMode");
        // This is cleared before starting so the update listener does not cancel this animation at
        // once. A new onDown sets it again and interrupts the swipe-back.
        swiping = false;

        ObjectAnimator objectAnimator = null;
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                objectAnimator = ObjectAnimator.ofInt(this, "scrollY", 0);
                objectAnimator.setDuration(computeAnimationDuration(getScrollY(), false, 0));
                objectAnimator.addUpdateListener(createScrollUpdateListener(Axis.Y));
                break;
            case Surface.ROTATION_90:
                objectAnimator = ObjectAnimator.ofInt(this, "scrollX", 0);
                objectAnimator.setDuration(computeAnimationDuration(getScrollX(), false, 0));
                objectAnimator.addUpdateListener(createScrollUpdateListener(Axis.X));
                break;
            case Surface.ROTATION_180:
                objectAnimator = ObjectAnimator.ofInt(this, "scrollY", 0);
                // The offset is negative at 180, so its negation gives a positive distance.
                objectAnimator.setDuration(computeAnimationDuration(-getScrollY(), false, 0));
                objectAnimator.addUpdateListener(createScrollUpdateListener(Axis.Y));
                break;
            case Surface.ROTATION_270:
                objectAnimator = ObjectAnimator.ofInt(this, "scrollX", 0);
                objectAnimator.setDuration(computeAnimationDuration(-getScrollX(), false, 0));
                objectAnimator.addUpdateListener(createScrollUpdateListener(Axis.X));
                break;
            default:
                break;
        }

        // An unknown rotation builds no animator, so no callback is reported either.
        if (objectAnimator == null) {
            return;
        }

        objectAnimator.addListener(createSwipeEndListener(callback, SwipeEvent.SWIPED_BACK));
        objectAnimator.start();
    }

    /**
     * Updates the scrolling position and calls the callback function.
     *
     * @param axis The axis to update
     *
     * @return OnAnimationUpdateListener
     */
    private ValueAnimator.AnimatorUpdateListener createScrollUpdateListener(final Axis axis) {

        return new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // On a new touch during the swipe-back, stop the animation so it no longer writes
                // the scroll, jump to the locked position and report the swipe-back at once.
                if (swiping) {
                    animation.cancel();
                    if (axis == Axis.X) {
                        setScrollX(0);
                    } else {
                        setScrollY(0);
                    }
                    callback.onSwipedBack();

                    // Replay last touch event to handle new finger position correct
                    if (lastTouchEvent != null) {
                        // lastTouchEvent is the down event stored by onDown. It goes to the view's
                        // own onTouchEvent, not to the swipe listener.
                        onTouchEvent(lastTouchEvent);
                    }
                }
            }
        };

    }

    /**
     * Swipes/animates the lock screen away to unlock the display.
     *
     * @param velocity
     *         the velocity of the swipe action
     */
    private void swipeAwayAndUnlock(float velocity) {
        MySpinLogger.logDebug(logTag, "SwipeableOverlay/swipeAwayAndUnlock");

        // disable swipe listener events to prevent callback spamming
        setOnTouchListener(null);

        ObjectAnimator objectAnimator = null;
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                // Scrolling a full screenDimension moves the content completely off screen toward
                // the unlock side. This animator has no update listener, so a new touch does not
                // interrupt it.
                objectAnimator = ObjectAnimator.ofInt(this, "scrollY", screenDimension);
                objectAnimator.setDuration(computeAnimationDuration(getScrollY(), true, velocity));
                break;
            case Surface.ROTATION_180:
                objectAnimator = ObjectAnimator.ofInt(this, "scrollY", -screenDimension);
                // The offset is negative here, so its negation gives the positive distance the
                // duration calculation expects.
                objectAnimator.setDuration(computeAnimationDuration(-getScrollY(), true, velocity));
                break;
            case Surface.ROTATION_90:
                objectAnimator = ObjectAnimator.ofInt(this, "scrollX", screenDimension);
                objectAnimator.setDuration(computeAnimationDuration(getScrollX(), true, velocity));
                break;
            case Surface.ROTATION_270:
                objectAnimator = ObjectAnimator.ofInt(this, "scrollX", -screenDimension);
                objectAnimator.setDuration(computeAnimationDuration(-getScrollX(), true, velocity));
                break;
            default:
                break;
        }

        if (objectAnimator == null) {
            return;
        }

        objectAnimator.addListener(createSwipeEndListener(callback, SwipeEvent.SWIPED_AWAY));
        objectAnimator.start();

    }

    /**
     * Creates an {@link Animator.AnimatorListener} that calls the {@link SwipeCallback}. It
     * uses the passed {@link SwipeEvent} to determine the function to be executed.
     *
     * @param callback the callback for the swipe event
     * @param event the type of swipe event
     * @return the listener which calls the callback when the animation ends
     */
    private Animator.AnimatorListener createSwipeEndListener(final SwipeCallback callback, final SwipeEvent event) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                switch (event) {
                    case TOUCHED_DOWN:
                        callback.onTouchedDown();
                        break;
                    case SWIPED_AWAY:
                        callback.onSwipedAway();
                        break;
                    case SWIPED_BACK:
                        callback.onSwipedBack();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        };
    }

    /**
     * Shows the content of the swipeable circular view.
     */
    void showContent() {
        swipeView.showContent();
    }

    void hideContent() {
        swipeView.hideContent();
    }

    public void setMessage(String message) {
        swipeView.setMessage(message);
    }

    /**
     * Plays the fade in animation.
     */
    void fadeIn() {
        // configure creates logo and label together, so both are present or both are absent.
        if (centerView != null && label != null) {
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(1500);
            // This keeps the final alpha after the animation ends instead of restoring the old
            // one.
            anim.setFillAfter(true);

            centerView.startAnimation(anim);
            label.startAnimation(anim);
        }
        swipeView.fadeIn();
    }

    /**
     * Plays the fade out animation.
     */
    void fadeOut(boolean isShortAnimation) {
        if (centerView != null && label != null) {
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            // A short fade-out takes 0ms and hides the views at once.
            anim.setDuration(isShortAnimation ? 0 : 1500);
            anim.setFillAfter(true);

            centerView.startAnimation(anim);
            label.startAnimation(anim);
        }
        swipeView.fadeOut();
    }

    /**
     * Computes the duration for an animation. If the overlay is swiped away with a velocity, the duration decreases
     * linearly with the velocity and is kept between 50ms and 300ms. Otherwise the duration is derived from the
     * current scroll position relative to the screen dimension.
     *
     * @param scroll     the scroll position
     * @param swipeAway  {@code true} to swipe away, {@code false} to swipe back
     * @param velocity   the speed of the swipe action (0 if independent swipe action)
     * @return the duration in ms
     */
    private int computeAnimationDuration(int scroll, boolean swipeAway, float velocity) {
        // Without a velocity, the duration is sqrt(r) * (3 - 2r) * 300, where r is the fraction of
        // screenDimension still to travel. It is 0ms at r = 0, 375ms at r = 0.25, about 424ms at
        // its peak at r = 0.5, and 300ms at r = 1. A negative r gives NaN, which the final int
        // cast turns into 0ms.
        double base;

        if (swipeAway && velocity > 0) {
            // factors for the linear decay of the duration with the velocity
            double a = -0.013888888992369175;
            double b = 300;

            // limit the duration to 50ms..300ms
            base = Math.max(velocity * a + b, 50);
            base = Math.min(base, 300);
        }
        else {
            double relativeScroll = scroll / (double) screenDimension;
            relativeScroll = swipeAway ? (1 - relativeScroll) : relativeScroll;
            base = Math.sqrt(relativeScroll) * (3 - 2 * relativeScroll) * 300;
        }

        return (int) base;
    }
}
