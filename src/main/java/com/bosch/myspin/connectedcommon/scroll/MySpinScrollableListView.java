package com.bosch.myspin.connectedcommon.scroll;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * MySpinScrollableListView class provides MySpin scrollable list view with a given set of parameters.<br>
 * Needs @see com.bosch.myspin.connectedcommon.scroll.MySpinScrollable to
 * be used in MySpin device on vertical fragments.<br>
 * Provides parameters to MySpin scrollbars, which are used in other MySpin applications.
 */
public class MySpinScrollableListView extends ListView implements MySpinScrollable {

    /** The list item position and top offset which should be restored next time the layout is executed. */
    private int mRestorePosition = -1, mRestorePositionOffset;

    /** Flag which indicates that the last screen mode (touch mode or focus mode) is touch mode. */
    private boolean mLastTouchMode;
    /** Flag which indicates that we just switched from touch mode to focus mode. */
    private boolean mSwitchedFromTouchMode;

    /**
     * Last progress applied by setProgress. It starts at 0, so a first call with 0 changes
     * nothing.
     */
    private float mCurrentProgress;

    /**
     * Told about every scroll change and about an empty adapter being set, so that external
     * scrollbars can read range, extent and offset again.
     */
    private MySpinScrollable.ScrolledListener mOnMySpinScrollableScrolledListener;
    /** Parameter which indicates whether initial focus should be requested. */
    private boolean mInitialFocusPending;

    /**
     * Create a new MySpin Scrollable list view.
     *
     * @param context the application's context
     */
    public MySpinScrollableListView(Context context) {
        super(context);
        init();
    }

    /**
     * Create a new MySpin Scrollable list view from a configuration stored in an attribute set.
     *
     * @param context the application's context
     * @param attrs the attributes of the XML tag that is inflating the view
     */
    public MySpinScrollableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Create a new MySpin Scrollable list view from a configuration stored in an attribute set.
     *
     * @param context the application's context
     * @param attrs the attributes of the XML tag that is inflating the view
     * @param defStyle the default style to apply to this view
     */
    public MySpinScrollableListView(Context context, AttributeSet attrs,
              int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Initializes the MySpin scrollable list view.
     */
    private void init() {
        setSmoothScrollbarEnabled(true);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // An empty adapter produces no scroll change, so the listener is told directly that it
        // should refresh.
        if (adapter != null && adapter.isEmpty() && mOnMySpinScrollableScrolledListener != null) {
            mOnMySpinScrollableScrolledListener.onMySpinScrollableScrolled();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
        if (range > 0) {
            mCurrentProgress = (float) computeVerticalScrollOffset() / range;
        }
        if (mOnMySpinScrollableScrolledListener != null) {
            mOnMySpinScrollableScrolledListener.onMySpinScrollableScrolled();
        }
    }

    /**
     * Gets the complete vertical scroll Range of list which is used by the MySpin scrollbar.
     * <p>
     *  Uses the standard Android <code>computeVerticalScrollRange()</code>.
     * </p>
     *
     * @return the complete scrollbar Range.
     */
    public int getComputedVerticalScrollRange() {
        return computeVerticalScrollRange();
    }

    /**
     * Gets the visible vertical scroll Extent of list which is used by the MySpin scrollbar.
     * <p>
     *  Uses the standard Android <code>computeVerticalScrollExtent()</code>.
     * </p>
     *
     * @return the visible scrollbar Extent.
     */
    public int getComputedVerticalScrollExtent() {
        return computeVerticalScrollExtent();
    }

    /**
     * Gets the vertical scroll offset of list which is used by the MySpin scrollbar.
     * <p>
     *  Uses the standard Android <code>computeVerticalScrollOffset()</code>.
     * </p>
     *
     * @return the scrollbar offset.
     */
    public int getComputedVerticalScrollOffset() {
        return computeVerticalScrollOffset();
    }

    @Override
    public void setProgress(float progress) {
        // Values outside 0..1 and repeats of the current value are ignored. For example, 40 items
        // at progress 0.25 put item 10 at the top with offset 0.
        if (progress >= 0 && progress <= 1 && mCurrentProgress != progress) {
            mCurrentProgress = progress;
            setSelectionFromTop((int) (getCount() * progress), 0);
        }
    }

    @Override
    public void setOnMySpinScrollableScrolledListener(MySpinScrollable.ScrolledListener scrolledListener) {
        mOnMySpinScrollableScrolledListener = scrolledListener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Super runs first so the list can move its selection. The result is forced to true
        // afterwards only for a down press with no next view below.
        boolean ret = super.dispatchKeyEvent(event);

        //When down key is pressed and no view is set below this list, the key is consumed,
        //current focus staying on this view
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN
                && getNextFocusDownId() == View.NO_ID) {
            ret = true;
        }

        return ret;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    public void requestInitialFocus() {
        // This is a child index, not an adapter position, and -1 when no visible child is enabled.
        int focusChildPosition = getInitialFocusChildPosition();

        if (focusChildPosition != -1) {
            int position = getPositionForView(getChildAt(focusChildPosition));
            int itemOffset = getChildAt(focusChildPosition).getTop();

            // If the chosen child is not the first one but reports top 0, the height of child 0 is
            // used as the offset instead.
            if (focusChildPosition != 0 && itemOffset == 0) {
                for (int i = 0; i < focusChildPosition; i++) {
                    getChildAt(i).getTop();
                }
                itemOffset = getChildAt(0).getHeight();
            }
            // Position and offset are only stored here and are applied in the next layoutChildren
            // pass.
            requestFocusWithSelection(position, itemOffset);
        } else if (!requestFocus()) {
            // With no enabled child and focus refused, the request is retried in the next layout
            // pass.
            mInitialFocusPending = true;
        }
    }

    public void setInitialFocusPosition() {
        int initialFocusPosition = getInitialFocusChildPosition();

        if (initialFocusPosition != -1) {
            int position = getPositionForView(getChildAt(initialFocusPosition));
            int itemOffset = getChildAt(initialFocusPosition).getTop();

            // When the list already has focus only the selection moves. Otherwise the selection is
            // applied in the next layout.
            if (isFocused()) {
                setSelectionFromTop(position, itemOffset);
            } else {
                requestFocusWithSelection(position, itemOffset);
            }

        }
    }

    /**
     * Returns a child index, or -1 when no visible child is enabled. It needs a non-null adapter
     * whenever children exist.
     */
    private int getInitialFocusChildPosition() {
        int itemOffset = 0;
        int focusChildIndex = -1;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = getPositionForView(child);
            boolean isEnabled = getAdapter().isEnabled(position);

            if (isEnabled) {
                itemOffset = child.getTop();
                focusChildIndex = i;
                break;
            }
        }

        // a partly hidden first enabled child is skipped
        if (itemOffset < 0 && focusChildIndex < getChildCount() - 1) {
            // Moves one child further down, past a first enabled child whose top is above the
            // list.
            focusChildIndex += 1;
        }

        return focusChildIndex;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);

    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // When we change from touch mode to focus mode, the cached views are invalidated.
        if (mLastTouchMode && !isInTouchMode()) {
            mSwitchedFromTouchMode = true;
            invalidateViews();
        }
        // The mode is recorded after the check, so the next window focus change is compared with
        // this one.
        mLastTouchMode = isInTouchMode();
    }



    @Override
    protected void layoutChildren() {
        // Restore the stored position and offset before the children are laid out.
        if (mRestorePosition != -1) {
            setSelectionFromTop(mRestorePosition, mRestorePositionOffset);
            // Unless the list switched from touch mode, the stored position is kept and applied
            // again on every layout pass.
            if (mSwitchedFromTouchMode) {
                // After switching from touch mode the stored position is restored only once.
                mRestorePosition = -1;
                mRestorePositionOffset = 0;
            }
        } else {
            // Pending initial focus is retried only when no restore position is stored.
            if (mInitialFocusPending) {
                // Cleared first, so a retry that is refused again sets it for the next pass.
                mInitialFocusPending = false;
                requestInitialFocus();
            }
        }
        // Runs after the selection is set, so the children are placed at the restored position.
        super.layoutChildren();
    }

    /**
     * Requests focus in focus mode and stores the given position and offset to restore the selection
     * in the next layout pass.
     * @param position The position of the item in the adapter to select in focus mode.
     * @param offset The offset of the item in pixels relative to the top of the list, to restore it to the former position.
     */
    public void requestFocusWithSelection(int position, int offset) {
        mRestorePosition = position;
        mRestorePositionOffset = offset;
        // A request made while the last known mode is focus mode is applied only once. Otherwise
        // it stays until it is replaced.
        mSwitchedFromTouchMode = !mLastTouchMode;
        // The stored position is applied in layoutChildren().
        if (!isFocused()) {
            requestFocus();
        }
    }

}
