package com.bosch.myspin.connectedcommon.scroll;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.bosch.myspin.keyboardlib.AppResources;
import com.bosch.myspin.keyboardlib.DisplayUtils;

import java.util.ArrayList;

/**
 * custom view element to show vertical scroll-bar with small index view during the moving
 */
public class ScrollBar extends FrameLayout implements MySpinScrollable.ScrolledListener {
    private static final String TAG = "MS:ScrollBar";
    private static final boolean LOCAL_LOG = false;

    /**
     * CHANGE_ACTION moves the thumb and STOP_ACTION ends a drag. ACTION_UP is in both, so the
     * release position is applied before the drag ends.
     */
    private static final ArrayList<Integer> CHANGE_ACTION = new ArrayList<Integer>();
    private static final ArrayList<Integer> STOP_ACTION = new ArrayList<Integer>();
    static {
        CHANGE_ACTION.add(MotionEvent.ACTION_DOWN);
        CHANGE_ACTION.add(MotionEvent.ACTION_UP);
        CHANGE_ACTION.add(MotionEvent.ACTION_MOVE);

        STOP_ACTION.add(MotionEvent.ACTION_UP);
        STOP_ACTION.add(MotionEvent.ACTION_CANCEL);
    }

    private float mProgress;
    private final View mThumbView;
    private final View mTrackView;
    private MySpinScrollable mMySpinScrollable;
    private ScrollbarIndex mScrollbarIndex;

    private final int mMinThumbLength;
    private int mThumbLength;
    /**
     * -1 means no drag is in progress. A value >= 0 is the finger's distance below the thumb top.
     */
    private float mTouchOffset = -1f;
    /**
     * Starts as ACTION_UP so scroll callbacks from the target are honoured before the first touch.
     */
    private int mMotionState = MotionEvent.ACTION_UP;

    /**
     * default constructor
     * @param context
     */
    public ScrollBar(final Context context) {
        this(context, null);
    }

    /**
     * constructor for instantiation of view elements via xml
     * @param context
     * @param attrs
     */
    public ScrollBar(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * constructor for instantiation of view elements via xml
     * @param context
     * @param attrs
     * @param defStyle
     */
    public ScrollBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        mThumbView = new View(context);
        mTrackView = new View(context);
        addView(mTrackView);
        addView(mThumbView);

        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleable.ScrollBar);
        mThumbView.setBackgroundColor(a.getColor(AppResources.Styleable.thumbColor, Color.WHITE));
        mTrackView.setBackgroundColor(a.getColor(AppResources.Styleable.trackColor, Color.BLACK));
        if (!isInEditMode()) {
            // Used when the attribute is absent: 0.72 times DisplayUtils.getScale(), in pixels.
            mMinThumbLength = (int) a.getDimension(AppResources.Styleable.minThumbLength, (int) (DisplayUtils.getScale() * 0.72));
            a.recycle();
            mThumbLength = mMinThumbLength;
        } else {
            mMinThumbLength = 200;
        }

        // Stays hidden until onMeasure finds content longer than the visible extent.
        setVisibility(GONE);
    }

    /**
     * sets the thumb color.
     * @param color
     */
    public void setThumbColor(final int color) {
        mThumbView.setBackgroundColor(color);
    }

    /**
     * sets the index view holding info to show the current index at the thumb position
     * @param scrollbarIndex the index view
     */
    public void setScrollBarIndex(ScrollbarIndex scrollbarIndex) {
        mScrollbarIndex = scrollbarIndex;
    }

    /**
     *
     * Connect the scrollbar with a target {@link MySpinScrollable}.
     *
     * The progress of the scrollbar is then in sync with progress of the
     * scrolling target.
     *
     * @param mySpinScrollable the scrolling target
     */
    public void setMySpinScrollable(final MySpinScrollable mySpinScrollable) {
        mMySpinScrollable = mySpinScrollable;
        // mySpinScrollable must not be null. Registering replaces any listener the target had
        // before.
        mMySpinScrollable.setOnMySpinScrollableScrolledListener(this);
    }

    /**
     * sets the progress, clamped to the range [0..1], and moves the thumb accordingly.
     * @param progress
     */
    public void setProgress(float progress) {
        // Rejects NaN. Values outside [0..1] are clamped, so a drag past either end moves the thumb
        // to that end.
        if (Float.isNaN(progress)) {
            return;
        }
        mProgress = Math.max(0, Math.min(1, progress));
        layoutThumb();
    }

    /**
     * returns the current scroll-bar's progress
     * @return current progress
     */
    public float getProgress() {
        if (getVisibility() == VISIBLE) {
            return mProgress;
        } else {
            // -1 tells callers the bar is not visible.
            return -1f;
        }
    }

    /**
     * Called from layout when this view should assign a size and position to each of its children.
     *
     * Derived classes with children should override this method and call layout on each of their children.
     * @param changed
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        layoutTrack();
        layoutThumb();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mMySpinScrollable != null) {
            updateRelativeThumbLength(mMySpinScrollable.getComputedVerticalScrollRange(),
                    mMySpinScrollable.getComputedVerticalScrollExtent());
        }
    }

    private void layoutTrack() {
        mTrackView.layout(0, 0, getRight(), getBottom());
    }

    private void layoutThumb() {
        // The thumb top ranges from 0 to height minus thumb length. For example, height 500, thumb
        // 100 and progress 0.25 give top 100.
        int top = (int) (mProgress * (getBottom() - getTop() - mThumbLength));
        mThumbView.layout(0, top, getRight() - getLeft(), top + mThumbLength);

        if (mScrollbarIndex != null) {
            mScrollbarIndex.update(top, mThumbLength);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (event == null || mMySpinScrollable == null) {
            return false;
        }
        // Stored so onMySpinScrollableScrolled ignores the target's own scroll callbacks while the
        // finger is down. The thumb then follows the finger, not the target.
        mMotionState = event.getAction();
        float y = event.getY();

        // remember the touch offset relative to the thumb during ACTION_DOWN
        // enables scroll bar functionality
        if (event.getAction() == MotionEvent.ACTION_DOWN && y <= mThumbView.getBottom()) {
            mTouchOffset = y - mThumbView.getTop();
        }
        if (mTouchOffset >= 0) {
            View parent = this;
            int freeSpace = parent.getHeight() - mThumbView.getHeight();
            // freeSpace must be positive to avoid dividing by zero when the thumb fills the track.
            if(CHANGE_ACTION.contains(event.getAction()) && freeSpace > 0) {
                // For example, y 250, offset 50 and freeSpace 400 give progress 0.5.
                setProgress((y - mTouchOffset) / freeSpace);
                if (mMySpinScrollable != null) {
                    mMySpinScrollable.setProgress(mProgress);
                }

                if (mScrollbarIndex != null) {
                    mScrollbarIndex.show();
                }
            }

            if(STOP_ACTION.contains(event.getAction())) {
                mTouchOffset = -1;
                if (mScrollbarIndex != null) {
                    mScrollbarIndex.hide();
                }
            }
        }
        // Once a target is set, every event is consumed, even touches that miss the thumb.
        return true;
    }

    /**
     * @param maxScrollExtent the maximum scrollable range
     * @param currentScrollExtent the current scrollable range
     */
    private void updateRelativeThumbLength(final float maxScrollExtent, final int currentScrollExtent) {
        if (mMySpinScrollable == null) {
            return;
        }
        float tmpRelativeLength = 1.0f;
        // A range of 0 counts as fully visible, which hides the bar.
        if (maxScrollExtent > 0) {
            tmpRelativeLength = (float) currentScrollExtent / maxScrollExtent;
        }
        setRelativeThumbLength(tmpRelativeLength);
        if (tmpRelativeLength >= 1.0f) {
            if (getVisibility() != GONE) {
                setVisibility(GONE);
                // Showing or hiding changes the space the bar takes, so the parent is laid out
                // again.
                postRequestLayout();
            }
        } else {
            if (getVisibility() != VISIBLE) {
                setVisibility(VISIBLE);
                postRequestLayout();
            }
        }
    }

    /**
     * @param relativeLength the relative length representing the scrollable range. Has to be between [0..1]
     */
    private void setRelativeThumbLength(float relativeLength) {
        relativeLength = Math.min(1f, relativeLength);
        // For example, a relative length of 0.25 with a measured height of 800 gives 200, but
        // never less than mMinThumbLength.
        mThumbLength = (int) Math.max(mMinThumbLength, relativeLength * getMeasuredHeight());
        layoutThumb();
    }

    @Override
    public void onMySpinScrollableScrolled() {
        // Only while no drag is active. See onTouchEvent.
        if (mMySpinScrollable != null && STOP_ACTION.contains(mMotionState)) {
            int currentScrollOffset = mMySpinScrollable.getComputedVerticalScrollOffset();
            float maxScrollExtent = mMySpinScrollable.getComputedVerticalScrollRange();
            int currentScrollExtent = mMySpinScrollable.getComputedVerticalScrollExtent();

            // For example, range 2000, extent 500 and offset 750 give a maximum offset of 1500 and
            // progress 0.5.
            float maxScrollOffset = maxScrollExtent - currentScrollExtent;
            float progress = 0.0f;
            if (maxScrollOffset > 0) {
                progress = currentScrollOffset / maxScrollOffset;
            }
            setProgress(progress);
            updateRelativeThumbLength(maxScrollExtent, currentScrollExtent);
        }
    }

    private void postRequestLayout() {
        // Posted to the main looper so the layout request runs after the current measure pass
        // rather than during it. It is skipped if the bar has no parent by then.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestLayout();
                }
            }
        });
    }
}
