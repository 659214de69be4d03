package com.bosch.myspin.virtualapps.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Class similar to {@link android.widget.ViewSwitcher} however allowing swiping / scrolling between views
 */
public class ViewSwiper extends FrameLayout {

    private static final boolean FORWARD = true;
    private static final boolean BACKWARD = !FORWARD;
    /**
     * Horizontal travel in pixels from the down point before the swiper takes the gesture from its
     * children.
     */
    private static final int THRESHOLD = 50;
    private static final int DEFAULT_SWIPE_DISTANCE = 80;
    private float mDownX; //x position for detecting a gesture
    private SwipeListener mListener;
    private int mCurrentChild; // Controlles which child we show
    private float mLastX;
    private Runnable mRunnable;
    private int mLastSwipe;
    private boolean mAnimating;
    private static final int ANIMATION_TIME = 700;

    public ViewSwiper(Context context) {
        super(context);
    }

    public ViewSwiper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set a listener for swiping events
     * @param listener - SwipeListener object
     */
    public void setOnSwipeListener(SwipeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // While dragging or snapping back, children are placed by swipeChildren. A layout pass
        // here would jump them back to rest positions.
        if(mAnimating) {
            /* do not relayout the children during animation. */
            return;
        }
        int childCount = getChildCount();
        // Index of the child placed leftmost. Adding childCount keeps it non-negative before the
        // modulo. For example, with 5 children and current 1: 1+5-2=4, so i=2 gives index 1 at
        // offset 0.
        int centerIndex = mCurrentChild + childCount - childCount / 2;

        int parentLeft = getPaddingLeft();
        int parentRight = right - left - getPaddingRight();
        int parentTop = getPaddingTop();
        int parentBottom = bottom - top - getPaddingBottom();
        // Children are spaced by the swiper's full width, padding included.
        int childWidth = right - left;

        for (int i = 0; i < childCount; ++i) {
            final View child;
            int index = (centerIndex + i) % childCount;
            child = getChildAt(index);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            final int width = child.getMeasuredWidth();
            final int height = child.getMeasuredHeight();

            int childLeft;
            int childTop;

            int gravity = lp.gravity;
            // -1 is FrameLayout's unset gravity.
            if (gravity == -1) {
                gravity = Gravity.TOP | Gravity.START;
            }

            final int layoutDirection = getLayoutDirection();
            final int absoluteGravity = Gravity.getAbsoluteGravity(gravity, layoutDirection);
            final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

            switch (absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                case Gravity.CENTER_HORIZONTAL:
                    childLeft = (parentRight - parentLeft - width) / 2 +
                        parentLeft + lp.leftMargin - lp.rightMargin;
                    break;
                case Gravity.RIGHT:
                    childLeft = parentRight - width - lp.rightMargin;
                    break;
                case Gravity.START:
                default:
                    childLeft = parentLeft + lp.leftMargin;
            }

            switch (verticalGravity) {
                case Gravity.CENTER_VERTICAL:
                    childTop = (parentBottom - parentTop - height) / 2 +
                        parentTop + lp.topMargin - lp.bottomMargin;
                    break;
                case Gravity.BOTTOM:
                    childTop = parentBottom - height - lp.bottomMargin;
                    break;
                case Gravity.TOP:
                default:
                    childTop = parentTop + lp.topMargin;
                    break;
            }

            // It's in the center, which means left is childWidth * 0.
            // It's in the next, childWidth * 1, so one swipe to the left
            childLeft += childWidth * (i - (childCount / 2));

            child.setVisibility(VISIBLE);
            child.layout(childLeft, childTop, childLeft + width, childTop + height);
        }
    }

    /** Check on going animation */
    public boolean isAnimating() {
        return mAnimating;
    }

    /**
     * Method for swiping all children
     * @param offset - offset for swiping
     */
    public void swipeChildren(int offset) {


        // Set first so that onLayout leaves the manual positions alone.
        mAnimating = true;

        // Once the current view's left edge passes the right padding edge, the left neighbour
        // becomes current. Once its right edge passes the left padding edge, the right neighbour
        // does.
        if (getCurrentView().getLeft() + offset > getRight() - getPaddingRight()) {
            showChildToTheLeft();
        } else if (getCurrentView().getRight() + offset < getPaddingLeft()) {
            showChildToTheRight();
        }

        View currentlyDisplayed = getCurrentView();

        final int childWidth = getWidth();

        // All children are placed relative to the current view's shifted bounds. This keeps them
        // one width apart, and each takes the current view's size.
        final int left = currentlyDisplayed.getLeft() + offset;
        final int right = currentlyDisplayed.getRight() + offset;

        final int top = currentlyDisplayed.getTop();
        final int bottom = currentlyDisplayed.getBottom();

        int childCount = getChildCount();
        int centerIndex = mCurrentChild + childCount - childCount / 2;

        // It's in the center, which means left is childWidth * 0.
        // It's in the next, childWidth * 1, so one swipe to the left
        for (int i = 0; i < childCount; i++) {
            int index = (centerIndex + i) % childCount;
            View child = getChildAt(index);
            int xPosition = left + (i - (childCount / 2)) * childWidth;

            child.setVisibility(VISIBLE);
            child.layout(xPosition, top, xPosition + (right - left), bottom);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        final float curX = ev.getX();
        if (action == MotionEvent.ACTION_DOWN) {
            setPressed(true);
            mDownX = curX;
            mLastX = mDownX;
            // Stop a running snap-back animation and take over the touch.
            if (mRunnable != null) {
                removeCallbacks(mRunnable);
                mRunnable = null;
                if (mListener != null) {
                    mListener.onSwipeStart();
                }
                return true;
            }
            mLastSwipe = 0;
        }
        // Only a horizontal move beyond THRESHOLD is intercepted, so taps and small moves still
        // reach the children.
        if ((action == MotionEvent.ACTION_MOVE) && (Math.abs(curX - mDownX) > THRESHOLD)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        final float curX = event.getX();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Nothing. We've already done it in the InterceptTouch.
                break;

            case MotionEvent.ACTION_MOVE:
                // See if we should swipe.
                int offset = (int) (curX - mLastX);
                if (offset != 0) {
                    // mLastSwipe is reset on down, so onSwipeStart fires only once, on the first
                    // non-zero move.
                    if (mLastSwipe == 0 && mListener != null) {
                        mListener.onSwipeStart();
                    }
                    mLastSwipe = offset;
                    swipeChildren(offset);
                }
                mLastX = curX;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                setPressed(false);
                // See which way we're going to swipe.
                float sign = Math.signum(curX - mDownX);
                // Switch only when the last move agrees with the net direction since the down
                // point. A negative last move shows the right child. Otherwise completeSwipe just
                // snaps back to the current child.
                if (mLastSwipe != 0 && (int) sign == Integer.signum(mLastSwipe)) {
                    if (mLastSwipe < 0) {
                        showChildToTheRight();
                    } else {
                        showChildToTheLeft();
                    }
                }
                // Do the snap-back animation.
                completeSwipe();
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * Access from outside to the current index
     */
    public int getCurrentIndex() {
        return mCurrentChild;
    }

    /**
     * Access from outside to the currently displayed view
     */
    public View getCurrentView() {
        return getChildAt(mCurrentChild);
    }

    /**
     * Method to finish swipe, scrolls back to the starting position
     */
    public void completeSwipe() {
        mRunnable = new Runnable() {
            private long lastTime = -1l;

            @Override
            public void run() {
                long now = System.currentTimeMillis();
                View current = getCurrentView();
                int leftFrame = current.getLeft() - restLeft(current);
                int distance = 0;
                // For example, with leftFrame 300 the first step moves 80 px back, and with
                // leftFrame 30 it moves only 30.
                if (lastTime == -1) {
                    // First swipe, do it relatively small (for immediate feedback but still nice visual).
                    distance = -Integer.signum(leftFrame) * Math.min(Math.abs(leftFrame),
                        DEFAULT_SWIPE_DISTANCE);
                } else {
                    long timePassed = now - lastTime;
                    // swipe one full width in ANIMATION_TIME milliseconds. Calculate how much 'timePassed'
                    // (milliseconds) is.
                    int travel = (int) (getWidth() * timePassed / (float) ANIMATION_TIME);
                    distance = Math.min(Math.abs(leftFrame), travel);
                    distance = -Integer.signum(leftFrame) * distance;
                    // Keeping lastTime lets elapsed time build up. Distance is 0, so the branch
                    // below retries in 10 ms.
                    if (travel == 0) {
                        // Too little time passed, wait for the next callback.
                        now = lastTime;
                    }
                }

                if (distance != 0) {
                    lastTime = now;
                    swipeChildren(distance);
                    // The frame reposts only while this runnable is still the active one.
                    // Replacing or clearing mRunnable ends this loop.
                    if (mAnimating && equals(mRunnable)) {
                        post(mRunnable);
                    }
                } else if (lastTime == now) {
                    if (mAnimating && equals(mRunnable)) {
                        postDelayed(mRunnable, 10);
                    }
                } else {
                    // The current view is at its rest position, so the animation ends and onSwipeEnd
                    // fires. If it already starts at 0, this happens on the first run.
                    mAnimating = false;
                    mRunnable = null;
                    if (mListener != null) {
                        mListener.onSwipeEnd();
                    }
                }
            }
        };
        mRunnable.run();
    }

    private int restLeft(View child) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        int gravity = lp.gravity == -1 ? Gravity.TOP | Gravity.START : lp.gravity;
        int parentLeft = getPaddingLeft();
        int parentRight = getWidth() - getPaddingRight();
        switch (Gravity.getAbsoluteGravity(gravity, getLayoutDirection())
            & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                return (parentRight - parentLeft - child.getMeasuredWidth()) / 2 +
                    parentLeft + lp.leftMargin - lp.rightMargin;
            case Gravity.RIGHT:
                return parentRight - child.getMeasuredWidth() - lp.rightMargin;
            default:
                return parentLeft + lp.leftMargin;
        }
    }

    /**
     * Called when ViewSwiper wants to display the previous view
     * <p/>
     * May be overridden to perform additional actions.
     */
    public void showChildToTheLeft() {
        // Ignored unless the current view has been dragged to the right, or is at rest.
        if (getCurrentView().getLeft() < getPaddingLeft()) {
            return;
        }
        mAnimating = true;
        // Adding the child count wraps index 0 to the last child instead of going negative.
        mCurrentChild = (mCurrentChild + getChildCount() - 1) % getChildCount();

        boolean rtl = getResources().getConfiguration().getLayoutDirection()
            == View.LAYOUT_DIRECTION_RTL;

        // In RTL, moving to the left child counts as forward. The index has already changed when
        // the listener is asked. A refusal restores it and cancels the pending snap-back runnable.
        if (mListener != null && !mListener.shouldSwitch(rtl)) {
            mCurrentChild = (mCurrentChild + 1) % getChildCount();
            removeCallbacks(mRunnable);
            mRunnable = null;
        }
    }

    /**
     * Called when ViewSwiper wants to display the next view
     * <p/>
     * May be overridden to perform additional actions.
     */
    public void showChildToTheRight() {
        // Ignored unless the current view has been dragged to the left, or is at rest.
        if (getCurrentView().getLeft() > getPaddingLeft()) {
            return;
        }
        mAnimating = true;
        mCurrentChild = (mCurrentChild + 1) % getChildCount();

        boolean ltr = getResources().getConfiguration().getLayoutDirection()
            != View.LAYOUT_DIRECTION_RTL;

        // In LTR, moving to the right child counts as forward. A refusal restores the index.
        if (mListener != null && !mListener.shouldSwitch(ltr)) {
            mCurrentChild = (mCurrentChild + getChildCount() - 1) % getChildCount();
            removeCallbacks(mRunnable);
            mRunnable = null;
        }
    }

    /** Allow showing of the previous view, independent from the layout direction */
    public void showPrevious() {
        boolean rtl = getResources().getConfiguration().getLayoutDirection()
            == View.LAYOUT_DIRECTION_RTL;

        // In RTL the previous view lies to the right.
        if (rtl) {
            showChildToTheRight();
        } else {
            showChildToTheLeft();
        }
    }

    /** Allow showing of the next view, independent from the layout direction */
    public void showNext() {
        boolean rtl = getResources().getConfiguration().getLayoutDirection()
            == View.LAYOUT_DIRECTION_RTL;

        if (rtl) {
            showChildToTheLeft();
        } else {
            showChildToTheRight();
        }
    }

    /**
     * Callback for all swipe events.
     */
    public interface SwipeListener {

        /**
         * Called when a swipe motion was started
         */
        void onSwipeStart();

        /**
         * Called when the swipe animation has finished.
         */
        void onSwipeEnd();

        /**
         * Called when a swipe has gone so far, that the system will switch away from the current view.
         *
         * @param forward
         *         {@code true} if we switched one view forward, {@code false} if we will switch back.
         *
         * @return {@code true}, if the switch may proceed; {@code false} stops the running animation.
         */
        boolean shouldSwitch(boolean forward);
    }
}
