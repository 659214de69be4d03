/*
 * A ViewPager for the launcher grids that lets callers work with logical page indexes in both
 * layout directions and turns key events into focus moves and page turns. In right-to-left layouts
 * getCurrentItem, both setCurrentItem overloads and the listener wrapper mirror positions as count
 * minus one minus position, so callers work with logical indexes instead of the internal order.
 * executeKeyEvent maps key codes to focus directions, acts on key-up, and runs a repeating scroll
 * between the long-press start and end actions. arrowScroll first tries to move focus inside the
 * page, and otherwise turns the page and asks the adapter to place focus on the new one.
 */
package com.bosch.myspin.homescreen;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.bosch.myspin.myspinui.UiSettings;

/**
 * ViewPager that mirrors page positions for right-to-left layouts and moves focus and pages on key events.
 */
public class ConnectedModeViewPager extends ViewPager {

    private static final String TAG = "MySpin:ConnViewPager.";

    /**
     * Delay in milliseconds before the first repeated scroll step of a long press and between
     * later steps.
     */
    private static final int LONGPRESS_DELAY = 50;

    /**
     * Non-null only while a long press is repeating; setting it to null also stops the runnable
     * from posting itself again.
     */
    private Handler mLongPressHandler;
    private Runnable mLongPressAction;

    public ConnectedModeViewPager(Context context) {
        super(context);
    }

    public ConnectedModeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Cancel events are handled as up events.
     *
     * @param event The motion event.
     * @return true if the event was consumed successfully, false otherwise.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // A disabled pager consumes no touch events.
        if (isEnabled()) {
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Rewriting a cancel as an up makes the superclass finish an interrupted drag the
                // way it finishes a release.
                event.setAction(MotionEvent.ACTION_UP);
            }
            try {
                return super.onTouchEvent(event);
            } catch (IllegalArgumentException iae) {
                Log.e(TAG, "IllegalArgumentException: \"pointerIndex out of range\" was thrown in onTouchEvent()");
            }
        }
        return false;
    }

    /**
     * Returns true if this ViewPager is enabled and consumes touch events. False otherwise.
     * @param  event The motion event.
     * @return Whether this ViewPager is enabled and consumes touch events.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isEnabled() && super.onInterceptTouchEvent(event);
    }

    @Override
    public int getCurrentItem() {
        if (getResources().getConfiguration().getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            // Example: with 4 pages, internal position 0 is logical page 3 in right-to-left
            // layouts.
            return this.getAdapter().getCount() - 1 - super.getCurrentItem();
        } else {
            return super.getCurrentItem();
        }
    }

    @Override
    public void setCurrentItem(int position) {
        if (getResources().getConfiguration().getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            super.setCurrentItem(this.getAdapter().getCount() - 1 - position);
        } else {
            super.setCurrentItem(position);
        }
    }

    @Override
    public void setCurrentItem(int position, boolean smoothScroll) {
        if (getResources().getConfiguration().getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            super.setCurrentItem(this.getAdapter().getCount() - 1 - position, smoothScroll);
        } else {
            super.setCurrentItem(position, smoothScroll);
        }
    }

    @Override
    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Wrapping makes onPageSelected report logical positions; the wrapper's equals and
        // hashCode let a fresh wrapper in removeOnPageChangeListener match this one.
        super.addOnPageChangeListener(new PageChangeListenerWrapper(listener));
    }

    @Override
    public void removeOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        super.removeOnPageChangeListener(new PageChangeListenerWrapper(listener));
    }

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        int action = event.getAction();
        // action 1010 starts a long press, action 2000 ends it
        if (action == KeyEvent.ACTION_DOWN || action == KeyEvent.ACTION_UP ||
                action == 1010 || action == 2000) {
            int direction;
            // Left and right are swapped outside left-to-right layouts so the keys follow the
            // screen; key codes 1000 and 1002 map to backward focus, 1001 and 1003 to forward, and
            // any other key to NO_ID.
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    direction = View.FOCUS_UP;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    direction = View.FOCUS_DOWN;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
                        direction = View.FOCUS_LEFT;
                    } else {
                        direction = View.FOCUS_RIGHT;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
                        direction = View.FOCUS_RIGHT;
                    } else {
                        direction = View.FOCUS_LEFT;
                    }
                    break;
                case 1000:
                case 1002:
                    direction = View.FOCUS_BACKWARD;
                    break;
                case 1001:
                case 1003:
                    direction = View.FOCUS_FORWARD;
                    break;
                default:
                    direction = View.NO_ID;
            }
            // Every move happens on key-up; the matching key-down is only reported as consumed
            // further below.
            if (action == KeyEvent.ACTION_UP) {
                // An up that arrives while a long press repeats only stops the repeat, so
                // releasing the key adds no extra step.
                if (mLongPressHandler != null) {
                    if (mLongPressAction != null) {
                        mLongPressHandler.removeCallbacks(mLongPressAction);
                    }
                    mLongPressHandler = null;
                    return true;
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    // With a HomePagerAdapter, back goes to page 1 when more than one page view is
                    // attached as a child, and the event is not reported as consumed.
                    if (getAdapter() instanceof HomeFragment.HomePagerAdapter) {
                        if (getChildCount() > 1) {
                            setCurrentItem(1);
                        }
                    } else if (getAdapter() instanceof BasePagerAdapter) {
                        // With another BasePagerAdapter, back on the first page resets focus there
                        // through selectPage with index 0, and on a later page jumps to page 0;
                        // both cases consume the event.
                        if (getCurrentItem() == 0) {
                            ((BasePagerAdapter) getAdapter()).selectPage(View.FOCUS_FORWARD, 4, 0);
                        } else {
                            if (getAdapter().getCount() > 1) {
                                setCurrentItem(0);
                            }
                        }
                        return true;
                    }
                } else {
                    // An Enter up or an unmapped key reaches the final return false instead.
                    if (event.getKeyCode() != KeyEvent.KEYCODE_ENTER && direction != View.NO_ID) {
                        return arrowScroll(direction);
                    }
                }
            } else if (action == 1010) {
                // A long-press start creates a fresh handler and a runnable that scrolls one step
                // and posts itself again every LONGPRESS_DELAY ms while the handler field stays
                // non-null.
                mLongPressHandler = new Handler();
                final int longPressDirection = direction;
                mLongPressAction = new Runnable() {
                    @Override
                    public void run() {
                        if (longPressDirection != View.NO_ID) {
                            arrowScroll(longPressDirection);
                        }
                        if (mLongPressHandler != null) {
                            mLongPressHandler.postDelayed(this, LONGPRESS_DELAY);
                        }
                    }
                };
                mLongPressHandler.postDelayed(mLongPressAction, LONGPRESS_DELAY);
                return true;
            } else if (action == 2000) {
                // Ending a long press removes the pending step and clears the handler; an end with
                // no active repeat is not consumed.
                if (mLongPressHandler != null) {
                    if (mLongPressAction != null) {
                        mLongPressHandler.removeCallbacks(mLongPressAction);
                    }
                    mLongPressHandler = null;
                    return true;
                }
            } else if (direction != View.NO_ID || event.getKeyCode() == KeyEvent.KEYCODE_BACK
                    || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                // Key-down of a mapped direction, back or Enter is consumed so the later key-up
                // can act on it.
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns whether focus moved within the page or a page was turned; focus moves only along a
     * predefined path, and any other case becomes a page turn.
     */
    @Override
    public boolean arrowScroll(int direction) {
        boolean handled = false;
        View currentFocused = findFocus();
        View nextFocus = FocusFinder.getInstance().findNextFocus(this, currentFocused, direction);
        boolean hasPredefinedFocusPath = false;
        // Forward counts only when the candidate is the focused view's nextFocusForward target,
        // backward only when the candidate names the focused view as its own forward target, and
        // the arrow directions always count once both views exist.
        if (currentFocused != null && nextFocus != null) {
            if (direction == View.FOCUS_FORWARD) {
                hasPredefinedFocusPath = nextFocus.getId() == currentFocused.getNextFocusForwardId();
            } else {
                hasPredefinedFocusPath = direction != View.FOCUS_BACKWARD || nextFocus.getNextFocusForwardId() == currentFocused.getId();
            }
        }
        if (currentFocused != null && nextFocus != null && nextFocus != currentFocused && hasPredefinedFocusPath) {
            handled = nextFocus.requestFocus();
        } else {
            int scrollDirection;
            // Forward and backward turn pages to the right and to the left.
            if (direction == View.FOCUS_FORWARD) {
                scrollDirection = View.FOCUS_RIGHT;
            } else if (direction == View.FOCUS_BACKWARD) {
                scrollDirection = View.FOCUS_LEFT;
            } else {
                scrollDirection = direction;
            }
            // When the grid has 1 row, up and down also turn pages.
            if (UiSettings.createGridLayout().getRows(getContext()) == 1) {
                if (direction == View.FOCUS_UP) {
                    scrollDirection = View.FOCUS_LEFT;
                } else if (direction == View.FOCUS_DOWN) {
                    scrollDirection = View.FOCUS_RIGHT;
                }
            }
            int selectDirection;
            // selectPage receives backward after a left turn, forward after a right turn, and the
            // original direction otherwise.
            if (scrollDirection == View.FOCUS_LEFT) {
                selectDirection = View.FOCUS_BACKWARD;
            } else if (scrollDirection == View.FOCUS_RIGHT) {
                selectDirection = View.FOCUS_FORWARD;
            } else {
                selectDirection = direction;
            }
            // spinScreen is 4 for the four arrow directions, 2 for forward and backward, and NO_ID
            // otherwise; it is passed to selectPage unchanged.
            int spinScreen = View.NO_ID;
            if (direction == View.FOCUS_UP || direction == View.FOCUS_DOWN || direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
                spinScreen = 4;
            } else if (direction == View.FOCUS_FORWARD || direction == View.FOCUS_BACKWARD) {
                spinScreen = 2;
            }
            switch (scrollDirection) {
                case View.FOCUS_LEFT:
                    int pageIndex = getCurrentItem() - 1;
                    // Example: on page 0 the target is -1, so nothing is handled and arrowScroll
                    // returns false.
                    if (pageIndex != getCurrentItem() && pageIndex >= 0 && pageIndex < getAdapter().getCount()) {
                        handled = true;
                    }
                    if (!handled) {
                        break;
                    }
                    // Up that would reach page 0 of a HomePagerAdapter is left unhandled, so the
                    // page does not turn and the key is not consumed.
                    if (direction == View.FOCUS_UP && (getAdapter() instanceof HomeFragment.HomePagerAdapter) && pageIndex == 0) {
                        return false;
                    }
                    // The focused view's row is read before the page changes, while the adapter's
                    // current page still holds that view, and is then passed to selectPage as the
                    // index.
                    int index = getAdapter() instanceof BasePagerAdapter ? ((BasePagerAdapter) getAdapter()).getPositionOf(currentFocused) : View.NO_ID;
                    setCurrentItem(pageIndex, true);
                    if (getAdapter() instanceof BasePagerAdapter) {
                        ((BasePagerAdapter) getAdapter()).selectPage(selectDirection, spinScreen, index);
                    }
                    break;
                case View.FOCUS_RIGHT:
                    pageIndex = getCurrentItem() + 1;
                    if (pageIndex != getCurrentItem() && pageIndex >= 0 && pageIndex < getAdapter().getCount()) {
                        handled = true;
                    }
                    if (!handled) {
                        break;
                    }
                    index = getAdapter() instanceof BasePagerAdapter ? ((BasePagerAdapter) getAdapter()).getPositionOf(currentFocused) : View.NO_ID;
                    setCurrentItem(pageIndex, true);
                    if (getAdapter() instanceof BasePagerAdapter) {
                        ((BasePagerAdapter) getAdapter()).selectPage(selectDirection, spinScreen, index);
                    }
                    break;
                default:
                    // Other directions, such as up and down on a grid with several rows, are left
                    // to ViewPager's own arrowScroll.
                    handled = super.arrowScroll(scrollDirection);
            }
        }
        return handled;
    }

    /**
     * Wrapper for ViewPager.OnPageChangeListener to map page position to the right position for
     * LAYOUT_DIRECTION_RTL.
     */
    private class PageChangeListenerWrapper implements ViewPager.OnPageChangeListener {

        private ViewPager.OnPageChangeListener delegate;

        PageChangeListenerWrapper(ViewPager.OnPageChangeListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {
            // Scroll callbacks pass through without mirroring; only onPageSelected is mapped.
            delegate.onPageScrolled(i, v, i1);
        }

        @Override
        public void onPageSelected(int position) {
            if (getResources().getConfiguration().getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
                delegate.onPageSelected(ConnectedModeViewPager.this.getAdapter().getCount() - 1 - position);
            } else {
                delegate.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            delegate.onPageScrollStateChanged(state);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            PageChangeListenerWrapper wrapper = (PageChangeListenerWrapper) o;

            // Two wrappers are equal when their delegates are equal, which lets
            // removeOnPageChangeListener find the wrapper that addOnPageChangeListener registered.
            return delegate != null ? delegate.equals(wrapper.delegate) : wrapper.delegate == null;

        }

        @Override
        public int hashCode() {
            return delegate != null ? delegate.hashCode() : 0;
        }
    }
}
