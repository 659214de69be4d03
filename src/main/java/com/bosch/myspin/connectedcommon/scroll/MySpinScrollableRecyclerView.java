package com.bosch.myspin.connectedcommon.scroll;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

/**
 * MySpinScrollableRecyclerView class provides MySpin scrollable recycler view with a given set of parameters.<br>
 * Your {@link android.support.v7.widget.RecyclerView}
 * should implement this scrolling,
 * in order to be used in MySpin device on vertical fragments.<br>
 * Provides parameters to MySpin scrollbars, which are used in other MySpin applications.
 */
public class MySpinScrollableRecyclerView extends RecyclerView implements MySpinScrollable {

    /**
     * Delay in milliseconds until the next long press event is fired.
     */
    private static final int LONG_PRESS_DELAY = 50;

    /**
     * Last progress applied by setProgress. It starts at 0, so a first call with 0 changes
     * nothing.
     */
    private float mCurrentProgress;
    /**
     * Adapter item id that should hold focus. It is focused again when its view is attached and
     * cleared when the adapter no longer has it. Matching uses item ids, and getChildItemId
     * returns NO_ID without stable ids.
     */
    private long mCurrentFocusedItemId = RecyclerView.NO_ID;
    /**
     * Inner focus id of an InternalFocusable item, restored together with the item.
     */
    private long mCurrentFocusedInternalState;
    /**
     * While true, this class gives focus to no item and no outer view.
     */
    private boolean mFocusBlocked;
    private View mEmptyView;
    private StateListener mStateListener;
    /**
     * Stays UNINITIALIZED from setAdapter until the first data change reported by the adapter.
     */
    private StateListener.ListState mListState = StateListener.ListState.UNINITIALIZED;
    /**
     * Non-null only while a long press repeat is running. stopLongPressHandling uses this to tell
     * a key up that ends a long press.
     */
    private Handler mLongPressHandler;
    private Runnable mLongPressAction;
    private MySpinScrollable.ScrolledListener mOnMySpinScrollableScrolledListener;

    /**
     * Read once in init, so later changes of layout direction are not seen.
     */
    private boolean mIsRTL;

    /**
     * Used to set the initial focus on an item if the view has got focus while there were no children yet.
     */
    boolean mInitialFocusPending;

    /**
     * This indicates that we have already consumed the initial internal focus request in onFocusChanged.
     * It is reset on the next key down event or by the following key up event, which is then ignored.
     */
    boolean mInitialFocusRequestConsumed;

    /** Loading indicator View, which is shown until new data has been received. */
    private View mLoadingIndicator;

    /** Data observer which is checking if current focused item is still in the recycler view. */
    private AdapterDataObserver mDataObserver = new AdapterDataObserver() {
        // Every adapter change forwarded here ends in onDataChanged.
        @Override
        public void onChanged() {
            super.onChanged();
            onDataChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            super.onItemRangeChanged(positionStart, itemCount);
            onDataChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            super.onItemRangeChanged(positionStart, itemCount, payload);
            onDataChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            onDataChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            onDataChanged();
        }
    };

    /**
     * Interface which has to be implemented to listen for list content states such as #FILLED and #EMPTY.
     */
    public interface StateListener {
        /**
         * List content states.
         */
        enum ListState {
            /** The list is uninitialized, there might or might not be a running data request. */
            UNINITIALIZED,

            /** The list is filled with content. */
            FILLED,

            /** No content is available. */
            EMPTY
        }

        /**
         * Called when the list content state has changed.
         *
         * @param listState The new list state.
         */
        void onListStateChanged(ListState listState);
    }

    /**
     * Create a new RecyclerView.
     *
     * @param context The application's context
     */
    public MySpinScrollableRecyclerView(Context context) {
        super(context);
        init();
    }

    /**
     * Create a new MySpin Scrollable RecyclerView.
     *
     * @param context The application's context
     * @param attrs The attributes of the XML tag that is inflating the view
     */
    public MySpinScrollableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Create a new RecyclerView from a configuration stored in an attribute set.
     * @param context The application's context
     * @param attrs The attributes of the XML tag that is inflating the view
     * @param defStyle The default style to apply to this view
     */
    public MySpinScrollableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Initializes the MySpin scrollable list view.
     */
    private void init() {
        setOverScrollMode(OVER_SCROLL_NEVER);
        setFocusableInTouchMode(false);
        // Layout direction comes from the resource configuration when the view is built.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            mIsRTL = true;
        }
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
        if (range > 0) {
            mCurrentProgress = (float) computeVerticalScrollOffset() / range;
        }

        if (mOnMySpinScrollableScrolledListener != null) {
            mOnMySpinScrollableScrolledListener.onMySpinScrollableScrolled();
        }
    }

    @Override
    public int getComputedVerticalScrollRange() {
        return computeVerticalScrollRange();
    }

    @Override
    public int getComputedVerticalScrollExtent() {
        return computeVerticalScrollExtent();
    }

    @Override
    public int getComputedVerticalScrollOffset() {
        return computeVerticalScrollOffset();
    }

    @Override
    public void setProgress(float progress) {
        if (progress >= 0 && progress <= 1 && mCurrentProgress != progress) {
            mCurrentProgress = progress;
            if (getAdapter() != null) {
                // For example, 20 items at progress 0.5 scroll to position 10, at progress 1 to
                // the last position, 19.
                int count = getAdapter().getItemCount();
                int seletion = Math.min((int) (count * progress), count - 1);
                scrollToPosition(seletion);
            }
        }
    }

    @Override
    public void setOnMySpinScrollableScrolledListener(MySpinScrollable.ScrolledListener scrolledListener) {
        mOnMySpinScrollableScrolledListener = scrolledListener;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        // Focus on the list itself is passed on to an item. Up or backward picks the last
        // completely visible item, any other direction picks the first focusable child.
        if (gainFocus) {
            if (getChildCount() > 0) {
                // Marks the key that brought focus here, so that its key up is ignored.
                mInitialFocusRequestConsumed = true;
                mInitialFocusPending = false;
                if (direction == View.FOCUS_UP || direction == View.FOCUS_BACKWARD) {
                    focusLastFocusableItem();
                } else {
                    focusFirstFocusableItem();
                }
            } else {
                // Without children, focus goes to the first focusable child once one is attached.
                mInitialFocusPending = true;
            }
        }
    }

    /**
     * Returns true if one of the children items has focus. False otherwise.
     * @return True when one child has focus.
     */
    public boolean isItemFocused() {
        boolean isItemFocused = false;
        for (int i = 0; i < getChildCount() && !isItemFocused; i++) {
            View childAt = getChildAt(i);
            isItemFocused = childAt.isFocused();
        }
        return isItemFocused;
    }


    /**
     * NO_POSITION focuses the first focusable child, or defers focus until a child is attached.
     * Any other position is mapped to its item id and needs a non-null adapter.
     */
    public void setCurrentFocusByPosition(int position) {
        if (position == NO_POSITION) {
            if (getChildCount() > 0) {
                focusFirstFocusableItem();
                mInitialFocusPending = false;
            } else {
                mInitialFocusPending = true;
            }
        } else {
            long itemId = getAdapter().getItemId(position);
            setCurrentFocusByItemId(itemId, NO_ID);
        }
    }

    /**
     * Walks children in child order. Returns false when none is focusable, and callers use that to
     * defer focus.
     */
    private boolean focusFirstFocusableItem() {
        boolean success = false;
        for (int i = 0; i < getChildCount() && !success; i++) {
            View childAt = getChildAt(i);
            if (childAt.isFocusable()) {
                mCurrentFocusedItemId = getChildItemId(childAt);
                childAt.requestFocus();
                if (childAt instanceof InternalFocusable) {
                    mCurrentFocusedInternalState = ((InternalFocusable) childAt).getInternalFocusId();
                }
                success = true;
            }
        }
        return success;
    }

    private boolean focusLastFocusableItem() {
        boolean success = false;
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            // Only a LinearLayoutManager is handled. Any other layout manager, or no view at that
            // position, returns false.
            int lastVisibleItem = ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition();
            View view = layoutManager.findViewByPosition(lastVisibleItem);
            if (view != null && view.isFocusable()) {
                mCurrentFocusedItemId = getChildItemId(view);
                success = true;
                view.requestFocus();
                if (view instanceof InternalFocusable) {
                    mCurrentFocusedInternalState = ((InternalFocusable) view).getInternalFocusId();
                }
            }
        }
        return success;
    }

    /**
     * Set the current focus on a list item identified by the given item ID and the given internal focus state. If the
     * item is not available, do not put focus on anything. If the item id is {@link RecyclerView#NO_ID}, we will focus
     * the first focusable item.
     * The internalFocusId parameter is used to focus a special view inside the item with the given id. This parameter
     * is ignored when the item is not identified by the given itemId.
     * This returns true if an item with the given id is available and false otherwise.
     * @param itemId The id of the item which should be focused. Can be {@link RecyclerView#NO_ID} for no or the first
     *   focusable item to be focused.
     * @param internalFocusId The id of the view inside the item which should be focused with the focus on the
     *     item itself.
     * @return True if the item could be focused; false if it is not available.
     */
    public boolean setCurrentFocusByItemId(long itemId, long internalFocusId) {
        boolean itemAvailable = false;
        if (itemId == NO_ID) {
            // The NO_ID case reports true even when nothing could be focused. Focus is then
            // deferred to the next attached child.
            mInitialFocusPending = !focusFirstFocusableItem();
            itemAvailable = true;
        } else {
            mInitialFocusPending = false;
            if (getAdapter() != null) {
                // Linear scan over all adapter ids, so the cost grows with the item count.
                for (int i = 0; i < getAdapter().getItemCount() && !itemAvailable; i++) {
                    if (getAdapter().getItemId(i) == itemId) {
                        itemAvailable = true;
                    }
                }
            }
            if (itemAvailable) {
                mCurrentFocusedItemId = itemId;
                mCurrentFocusedInternalState = internalFocusId;
                // If the item has no view laid out now, focus is applied when its view is
                // attached.
                for (int i = 0; i < getChildCount(); i++) {
                    View view = getChildAt(i);
                    if (getChildItemId(view) == mCurrentFocusedItemId) {
                        if (!mFocusBlocked) {
                            if (view instanceof InternalFocusable) {
                                ((InternalFocusable) view).setInternalFocusId(mCurrentFocusedInternalState);
                            }
                            view.requestFocus();
                        }
                    }
                }
            } else {
                // An unknown id clears the remembered focus, so no later attached view takes it.
                mCurrentFocusedItemId = NO_ID;
                mCurrentFocusedInternalState = NO_ID;
            }
        }
        return itemAvailable;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        int focusDirection = -1;
        int switchFocusDirection = -1;
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            // the enter key presses and clicks the focused item
            View view = findFocus();
            // The key is consumed only when the focused view is a direct child. Otherwise it falls
            // through to super.
            if (view != null && view.getParent() == this) {
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        view.setPressed(true);
                        break;
                    case KeyEvent.ACTION_UP:
                        view.setPressed(false);
                        // The click fires on release, after the pressed state is cleared.
                        view.callOnClick();
                        break;
                    // vendor-specific action which releases the press without a click
                    case 2000:
                        view.setPressed(false);
                        break;
                    default:
                        break;
                }
                handled = true;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
                || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
                // vendor-specific key codes
                || event.getKeyCode() == 1003
                || event.getKeyCode() == 1002
                || event.getKeyCode() == 1001
                || event.getKeyCode() == 1000) {
            // directional keys move the focus around the items via focusSearch
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    focusDirection = FOCUS_UP;
                    switchFocusDirection = FOCUS_UP;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    focusDirection = FOCUS_RIGHT;
                    switchFocusDirection = FOCUS_RIGHT;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    focusDirection = FOCUS_DOWN;
                    switchFocusDirection = FOCUS_DOWN;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    focusDirection = FOCUS_LEFT;
                    switchFocusDirection = FOCUS_LEFT;
                    break;
                // vendor-specific key codes moving the focus backward
                case 1000:
                case 1002:
                    focusDirection = FOCUS_LEFT;
                    switchFocusDirection = FOCUS_BACKWARD;
                    break;
                // vendor-specific key codes moving the focus forward
                case 1001:
                case 1003:
                    focusDirection = FOCUS_RIGHT;
                    switchFocusDirection = FOCUS_FORWARD;
                    break;
                default:
                    break;
            }
            if (focusDirection != -1) {
                switch (event.getAction()) {
                    // Down events are consumed without moving focus. Movement happens on key up,
                    // so one press moves once, and a long press repeats through its own action.
                    case KeyEvent.ACTION_DOWN:
                        // Reset the flag set by the initial focus request in onFocusChanged.
                        mInitialFocusRequestConsumed = false;
                        handled = true;
                        break;
                    case KeyEvent.ACTION_UP:
                        // when a key is released we stop long press handling
                        if (stopLongPressHandling()) {
                            handled = true;
                            break;
                        }
                        if (!mInitialFocusRequestConsumed) {
                            View view = findFocus();
                            // The focused child may handle the key event itself.
                            handled = (view != null && view != this) && view.dispatchKeyEvent(event);
                            if (!handled) {
                                handled = internalFocusHandling(focusDirection, event.getKeyCode());
                            }
                            if (!handled) {
                                handled = outerFocusHandling(switchFocusDirection);
                            }
                        } else {
                            // reset as the initial focus request is processed (ignored)
                            mInitialFocusRequestConsumed = false;
                        }
                        break;
                    // vendor-specific long press action
                    case 1010:
                        startLongPressHandling(focusDirection, event.getKeyCode());
                        handled = true;
                        break;
                    default:
                        // Any other action stops a running repeat and is consumed.
                        stopLongPressHandling();
                        handled = true;
                        break;
                }
            }
        }
        // Events not handled here get the default handling.
        return handled ? handled : super.dispatchKeyEvent(event);
    }

    private void startLongPressHandling(final int direction, final int keyCode) {
        // The handler posts on the looper of the calling thread, with the first step after
        // LONG_PRESS_DELAY.
        mLongPressHandler = new Handler();
        mLongPressAction = new Runnable() {
            @Override
            public void run() {
                internalFocusHandling(direction, keyCode);
                // Repeats every 50 ms. Nulling the handler in stopLongPressHandling ends the
                // chain, even if a run is already executing.
                if (mLongPressHandler != null) {
                    mLongPressHandler.postDelayed(this, LONG_PRESS_DELAY);
                }
            }
        };
        mLongPressHandler.postDelayed(mLongPressAction, LONG_PRESS_DELAY);
    }

    private boolean stopLongPressHandling() {
        if (mLongPressHandler != null) {
            if (mLongPressAction != null) {
                mLongPressHandler.removeCallbacks(mLongPressAction);
            }
            mLongPressHandler = null;
            return true;
        }
        return false;
    }

    /**
     * Handles the given directional focus around the items identified by the given direction.
     * @param direction The direction in which we want to do the focus around.
     * @param keyCodeDetected The key code which triggered the focus change.
     * @return true if we got a valid focus search and triggered a change in focus.
     */
    private boolean internalFocusHandling(int direction, int keyCodeDetected) {
        int focusDirection = direction;
        // horizontal directions are mapped to vertical ones, mirrored for left and right keys in RTL layouts
        if (mIsRTL && (keyCodeDetected == KeyEvent.KEYCODE_DPAD_LEFT || keyCodeDetected == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            switch (direction) {
                case FOCUS_LEFT:
                    focusDirection = FOCUS_DOWN;
                    break;
                case FOCUS_RIGHT:
                    focusDirection = FOCUS_UP;
                    break;
                default:
                    break;
            }
        } else {
            switch (direction) {
                case FOCUS_LEFT:
                    focusDirection = FOCUS_UP;
                    break;
                case FOCUS_RIGHT:
                    focusDirection = FOCUS_DOWN;
                    break;
                default:
                    break;
            }
        }
        View focusedView = findFocus();
        View nextFocusedView = focusSearch(focusedView, focusDirection);
        // Only direct children are accepted here. Focus leaving the list is left to
        // outerFocusHandling.
        if (nextFocusedView != null && focusedView != nextFocusedView && nextFocusedView.getParent() == this) {
            mCurrentFocusedItemId = getChildItemId(nextFocusedView);
            nextFocusedView.requestFocus();
            if (nextFocusedView instanceof InternalFocusable) {
                mCurrentFocusedInternalState = ((InternalFocusable) nextFocusedView).getInternalFocusId();
            }
            return true;
        }
        return false;
    }

    private boolean outerFocusHandling(int direction) {
        View nextFocus = focusSearch(direction);
        if (nextFocus != null && nextFocus != this) {
            boolean mustBeFocusable = true;
            // Forward leaves only to the view this list names as nextFocusForward. Backward leaves
            // only to a view that names this list as its nextFocusForward. Other directions accept
            // any view found.
            if (direction == FOCUS_FORWARD) {
                mustBeFocusable = (nextFocus.getId() == getNextFocusForwardId() && nextFocus.getId() != NO_ID);
            } else if (direction == FOCUS_BACKWARD) {
                mustBeFocusable = (nextFocus.getNextFocusForwardId() == getId() && getId() != NO_ID);
            }
            if (mustBeFocusable && !mFocusBlocked) {
                nextFocus.requestFocus();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onChildAttachedToWindow(View child) {
        // The first focusable child attached while focus is pending takes that focus.
        if (mInitialFocusPending) {
            if (child.isFocusable() && !mFocusBlocked) {
                child.requestFocus();
                mCurrentFocusedItemId = getChildItemId(child);
                mInitialFocusPending = false;
                if (child instanceof InternalFocusable) {
                    mCurrentFocusedInternalState = ((InternalFocusable) child).getInternalFocusId();
                }
            }
        }
        // The remembered item takes focus back whenever its view is attached again, for example
        // after scrolling it back into view.
        if (mCurrentFocusedItemId == getChildItemId(child) && !child.isFocused()
                && child.isFocusable() && !mFocusBlocked) {
            if (child instanceof InternalFocusable) {
                ((InternalFocusable) child).setInternalFocusId(mCurrentFocusedInternalState);
            }
            child.requestFocus();
        }
    }

    /**
     * Sets whether the items are prevented from requesting focus.
     * @param focusBlocked Whether to block the focus.
     */
    public void setFocusBlocked(boolean focusBlocked) {
        mFocusBlocked = focusBlocked;
    }

    /**
     * Sets a new empty View, which will be shown when the adapter does not contain any items.
     * @param emptyView the View which should be shown when the adapter is empty. This View will be visible or
     *                  gone depending on the adapter content.
     */
    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
    }

    /**
     * Sets a loading indicator View, which will be shown when an adapter is set and hidden when data changes.
     *
     * @param loadingIndicator the View which should be shown while no content is available yet.
     */
    public void setLoadingIndicator(View loadingIndicator) {
        if (loadingIndicator == null && mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(GONE);
        }
        mLoadingIndicator = loadingIndicator;
    }

    /**
     * Shows the loading indicator View again, which was hidden when content was loaded.
     */
    public void showLoadingIndicator() {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(VISIBLE);
        }
    }

    private void onDataChanged() {
        // If loading indicator is visible, hide it (because of new data has been received).
        if (mLoadingIndicator != null && mLoadingIndicator.getVisibility() == VISIBLE) {
            mLoadingIndicator.setVisibility(GONE);
        }
        // isEmpty is false without an adapter, which would count as FILLED.
        StateListener.ListState newState = isEmpty() ? StateListener.ListState.EMPTY : StateListener.ListState.FILLED;
        StateListener.ListState oldState = mListState;
        mListState = newState;
        // The listener hears only real changes. Because setAdapter resets to UNINITIALIZED, the
        // first change after it always fires.
        if (mStateListener != null && oldState != newState) {
            mStateListener.onListStateChanged(mListState);
        }
        // The remembered focus is dropped once its item id is gone from the adapter.
        if (mCurrentFocusedItemId != NO_ID) {
            boolean valid = false;
            RecyclerView.Adapter adapter = getAdapter();
            if (adapter != null) {
                for (int i = 0; i < adapter.getItemCount() && !valid; i++) {
                    if (adapter.getItemId(i) == mCurrentFocusedItemId) {
                        valid = true;
                    }
                }
            }
            if (!valid) {
                mCurrentFocusedItemId = NO_ID;
                mCurrentFocusedInternalState = NO_ID;
            }
        }
        updateEmptyView();
    }

    private void updateEmptyView() {
        RecyclerView.Adapter adapter = getAdapter();
        // The empty view is left unchanged while no adapter is set.
        if (mEmptyView != null && adapter != null) {
            mEmptyView.setVisibility(isEmpty() ? VISIBLE : GONE);
        }
    }

    /**
     * Returns if the list is empty.
     *
     * @return True if the list is empty, otherwise false.
     */
    public boolean isEmpty() {
        RecyclerView.Adapter adapter = getAdapter();
        // A null adapter counts as not empty.
        return adapter != null && adapter.getItemCount() == 0;
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // Reset so that the first data change from the new adapter always reports its state.
        mListState = StateListener.ListState.UNINITIALIZED;
        // Must come before super.setAdapter, because afterwards getAdapter returns the new adapter
        // and the old one would stay registered.
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(mDataObserver);
        }
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mDataObserver);
        }
        // Before set the adapter make sure loading indicator is visible.
        if (mLoadingIndicator != null) {
            // Shown until the new adapter reports its first data change.
            mLoadingIndicator.setVisibility(VISIBLE);
        }
        super.setAdapter(adapter);
    }

    /**
     * Returns the list content state.
     *
     * @return The list state which describes if there is content, no content, or initial content is not
     *          yet available.
     */
    public synchronized StateListener.ListState getListContentState() {
        return mListState;
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        /* by returning false we prohibit the focus of an item to be passed to the children which may result in a nested
         * focus. For example when a list item of a list view is focused and the containing item view has a child
         * with focusable = true.*/
        return false;
    }

    /**
     * Sets a listener which listens for list content states. The listener has to be removed manually.
     *
     * @param stateListener The listener to set.
     */
    public void setStateListener(StateListener stateListener) {
        mStateListener = stateListener;
    }
}
