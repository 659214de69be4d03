package com.bosch.myspin.keyboardlib;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlEvent;

/**
 * This class is responsible for handling events received from MySpin.
 * First it dispatches those events into application by injecting key events into
 * the window, where the key event was triggered.
 * If the target view doesn't process the received event, the system tries to move
 * the focus in one of the directions Up, Down, Left, Right, Forward or Backward.
 * The moving direction will be defined by the source event: it can be Up, Down, Left, Right keys
 * or one of the virtual keys for previous and next.
 * This class is also responsible to enable or disable the touch / focus mode of a window.
 */
public class FocusEventDispatcher {

    /**
     * Posted runnables run on the main thread, where key dispatch and focus changes are done.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * volatile because it is cleared by a release in dispatchToCurrentFocus and read by the
     * repeater between its posts.
     */
    private static volatile boolean repeating;

    private static long lastRepeatTime;

    /**
     * Dispatch incoming events to the given view. As soon, as the view does not process one the events,
     * the focus will be moved within the window.
     *
     * @param event event to dispatch
     * @param view target view
     * @param window window of the target view
     */
    public static void dispatchFocusEvent(final MySpinFocusControlEvent event, final View view, final Window window) {
        // Check if the event scheduling logic will take the event in charge.
        if (scheduleKeyPress(event, window, view)) {
            // Action 1011 is replaced by a scheduled press and release, which come back through
            // this method as ACTION_DOWN and ACTION_UP.
            return;
        }

        if (lastKeyCode != 0) {
            // while a key is pressed, events of other keys are ignored
            if (event.getKeyCode() != lastKeyCode) {
                return;
            }
        }

        if (!dispatchToCurrentFocus(event, view, window)) {
            // the event was not consumed, so the focus is moved
            moveFocusByDirection(event, window);
        }

        // Only a release, ACTION_UP or action 2000, clears the held key; every other event,
        // consumed or not, records its key code.
        lastKeyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_UP
                || event.getAction() == 2000) {
            lastKeyCode = 0;
        }
    }

    /**
     * Moves the focus within the window in the direction given by the pressed key.
     *
     * @param event event to process
     * @param window window in which the focus is moved
     * @return true if the next view took the focus, false otherwise
     */
    private static boolean moveFocusByDirection(MySpinFocusControlEvent event, Window window) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            // key releases do not move the focus
            return false;
        }

        int nextFocusDirection = -1;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    nextFocusDirection = View.FOCUS_LEFT;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    nextFocusDirection = View.FOCUS_RIGHT;
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    nextFocusDirection = View.FOCUS_UP;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    nextFocusDirection = View.FOCUS_DOWN;
                    break;
                case 1001:
                case 1003:
                    nextFocusDirection = View.FOCUS_FORWARD;
                    break;
                case 1000:
                case 1002:
                    nextFocusDirection = View.FOCUS_BACKWARD;
                    break;
                default:
                    break;
            }
            // All View.FOCUS_* constants are positive, so -1 marks an unmapped key and nothing
            // moves.
            if (nextFocusDirection > 0) {
                final View currentView = window.getCurrentFocus();
                final View nextView = FocusFinder.getInstance()
                        .findNextFocus((ViewGroup) window.getDecorView().getRootView(), currentView, nextFocusDirection);
                boolean forwardedNextViewIsFoudAndValid = ((currentView != null) && (nextView != null));
                boolean nextViewIsFoudAndValid = true;
                // For forward and backward the finder's result is only taken if it agrees with the
                // nextFocusForwardId links; with no current focus it is taken unchecked.
                if (forwardedNextViewIsFoudAndValid) {
                    if (nextFocusDirection == View.FOCUS_FORWARD) {
                        nextViewIsFoudAndValid = nextView.getId() == currentView.getNextFocusForwardId();
                        // A current view whose forward id is NO_ID can never pass this check, so
                        // forward movement stops there.
                        nextViewIsFoudAndValid &= nextView.getId() != -1;
                    } else if (nextFocusDirection == View.FOCUS_BACKWARD) {
                        // Backward is accepted only when the found view links forward to the
                        // current one, walking the forward chain in reverse.
                        nextViewIsFoudAndValid = nextView.getNextFocusForwardId() == currentView.getId();
                        nextViewIsFoudAndValid &= currentView.getId() != -1;
                    }
                }
                if (nextViewIsFoudAndValid && nextView != null) {
                    return nextView.requestFocus(nextFocusDirection);
                }
            }
        }
        return false;
    }

    /**
     * Dispatch the event depending on the kind of the current focus of the window.
     * Edit texts, lists, grids and scroll views get a special handling, other views get the key event.
     *
     * @param event event to dispatch
     * @param view view to dispatch the key events to
     * @param window window to check for current focus
     * @return true if event dispatch to current focus, false otherwise
     */
    private static boolean dispatchToCurrentFocus(MySpinFocusControlEvent event, View view, Window window) {
        // a release of the key stops a running key repeat
        if (repeating && (event.getAction() == 2000 || event.getAction() == KeyEvent.ACTION_UP)) {
            // The release is consumed so it does not also move the focus.
            repeating = false;
            return true;
        }

        View currentFocus = window.getCurrentFocus();
        if (currentFocus == null) {
            return false;
        }

        if (currentFocus instanceof EditText) {
            return dispatchToEditText(event, view, (EditText) currentFocus);
        }
        if (currentFocus instanceof ListView) {
            return dispatchNavigationKey(event, view, currentFocus);
        }
        if (currentFocus instanceof GridView) {
            return dispatchToGridView(event, (GridView) currentFocus);
        }
        if (currentFocus instanceof ScrollView) {
            return dispatchNavigationKey(event, view, currentFocus);
        }
        // Rebuilt as a KeyEvent with down time 0 and repeat count 0; the current focus only
        // chooses the route, the event goes to the given view.
        return dispatchKey(new KeyEvent(0, event.getEventTime(), event.getAction(), event.getKeyCode(), 0), view);
    }

    /**
     * Dispatch the given key event to the given view.
     *
     * @param event processed event
     * @param view target view
     * @return true if view consumed event, false otherwise
     */
    private static boolean dispatchKey(KeyEvent event, View view) {
        return view.dispatchKeyEvent(event);
    }

    /**
     * This method is responsible for dispatching the event to an edit text.
     *
     * @param event event to process
     * @param target target view of the event
     * @param edit edit text to use
     * @return true if event dispatched, false otherwise
     */
    private static boolean dispatchToEditText(MySpinFocusControlEvent event, View target, EditText edit) {
        int keyCode = event.getKeyCode();
        // Previous and next keys become cursor moves while the cursor can still move; at the text
        // end next and right return false so the focus leaves the field, while at position 0 the
        // key is sent unchanged.
        switch (event.getKeyCode()) {
            case 1000:
            case 1002:
                if (edit.getSelectionStart() > 0) {
                    keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                }
                break;
            case 1003:
            case 1001:
                if (edit.getSelectionStart() < edit.getText().length()) {
                    keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                } else {
                    return false;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (edit.getSelectionStart() > 0) {
                    keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (edit.getSelectionStart() < edit.getText().length()) {
                    keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                } else {
                    return false;
                }
                break;
            default:
                break;
        }
        return dispatchKey(new KeyEvent(0, event.getEventTime(), event.getAction(), keyCode, 0), target);
    }

    /**
     * Switches the window into focus mode if it is in touch mode.
     *
     * @param window window to switch
     */
    static void enableLocalFocus(Window window) {
        // Acts only on an attached decor view still in touch mode; lastKeyCode is cleared so a
        // held key does not block the first focus events.
        if ((window.getDecorView().isAttachedToWindow())
                && (window.getDecorView().isInTouchMode() == true)) {
            window.setLocalFocus(true, false);
            lastKeyCode = 0;
        }
    }

    /**
     * Switches the window into touch mode if it is not in touch mode.
     *
     * @param window window to switch
     */
    static void enableLocalTouch(Window window) {
        if ((window.getDecorView().isAttachedToWindow())
                && (window.getDecorView().isInTouchMode() == false)) {
            window.setLocalFocus(true, true);
        }
    }

    private static long lastScheduledTime = -1;
    /** When the last scheduled release runs, in the handler's clock (uptime). */
    private static long lastReleaseUptime;
    private static int lastKeyCode = 0;

    /**
     * Resets the last key code if it is the back key.
     */
    public static void resetKeyState() {
        if (lastKeyCode == KeyEvent.KEYCODE_BACK) {
            lastKeyCode = 0;
        }
    }

    /**
     * Get the last dispatched key code.
     */
    public static int getLastKeyCode() {
        return lastKeyCode;
    }

    private static Handler delayedHandler = new Handler(Looper.getMainLooper()); // Handler for events logic.

    /**
     * Schedule the key event at the right scheduling to be dispatched later with a fixed amount of delay between the
     * press & the release.
     *
     * @param event event to dispatch
     * @param view view to dispatch
     * @param window the window to which the focus events should be dispatched
     * @return true if the event was scheduled and should not be dispatched anymore by the dispatcher.
     */
    private static synchronized boolean scheduleKeyPress(final MySpinFocusControlEvent event, final Window window,
            final View view) {
        // Example: an event at t=1000 after a release scheduled for t=980 is under 50 ms later, so
        // the press gets t=1030 and is posted after 30 ms, the release gets t=1230 and is posted
        // after 230 ms; otherwise the press runs at once and the release 200 ms later.
        if (event.getAction() == 1011) {
            final long timestamp = event.getEventTime();
            int initialDelay = 0;

            final long startTime;
            final long endTime;
            if ((timestamp - lastScheduledTime) < 50) {
                startTime = lastScheduledTime + 50;
                // The delay counts in the handler's clock, not the event's (the head unit's), so a
                // head unit clock that starts again lower holds no press back.
                initialDelay = (int) Math.max(0, lastReleaseUptime + 50 - SystemClock.uptimeMillis());
            } else {
                startTime = timestamp;
            }
            endTime = startTime + 200;

            final MySpinFocusControlEvent pressEvent =
                    new MySpinFocusControlEvent(KeyEvent.ACTION_DOWN, event.getKeyCode(), startTime);
            final MySpinFocusControlEvent releaseEvent =
                    new MySpinFocusControlEvent(KeyEvent.ACTION_UP, event.getKeyCode(), endTime);
            // The next event is measured against this release time, not against when the press
            // actually ran.
            lastScheduledTime = endTime;
            lastReleaseUptime = SystemClock.uptimeMillis() + initialDelay + 200;
            delayedHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    dispatchFocusEvent(pressEvent, view, window);
                }
            }, initialDelay);
            delayedHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    dispatchFocusEvent(releaseEvent, view, window);
                }
            }, initialDelay + 200);
            return true;
        }
        return false;
    }

    /**
     * Dispatches the event as up or down key, used for focused lists and scroll views.
     *
     * @param event the event to process
     * @param currentView view to dispatch the key event to
     * @param contentView focused list or scroll view
     * @return true if the event was dispatched
     */
    private static boolean dispatchNavigationKey(final MySpinFocusControlEvent event, final View currentView,
            final View contentView) {
        // Action 1010 on any key but ENTER or BACK starts a repeat that sends press and release
        // pairs until a release clears repeating or neither half is consumed.
        if (event.getKeyCode() != KeyEvent.KEYCODE_ENTER
                && event.getKeyCode() != KeyEvent.KEYCODE_BACK
                && event.getAction() == 1010) {
            // The key is repeated as press and release pairs until a release of the key stops the repeat.
            repeating = true;
            Runnable repeater = new Runnable() {
                @Override
                public void run() {
                    final long time = SystemClock.uptimeMillis();
                    // 75 ms between pairs during the first 2000 ms after the repeat started, 25 ms
                    // after that.
                    final int delay = (time - lastRepeatTime > 2000) ? 25 : 75;
                    // These events carry ACTION_DOWN and ACTION_UP, so the recursive calls take
                    // the else branch and never start another repeat.
                    boolean result = dispatchNavigationKey(
                            new MySpinFocusControlEvent(KeyEvent.ACTION_DOWN, event.getKeyCode()), currentView,
                            contentView);
                    result |= dispatchNavigationKey(
                            new MySpinFocusControlEvent(KeyEvent.ACTION_UP, event.getKeyCode()), currentView,
                            contentView);
                    if (repeating && result) {
                        mainHandler.postDelayed(this, delay);
                    }
                }
            };

            mainHandler.post(repeater);

            lastRepeatTime = SystemClock.uptimeMillis();
            return true;
        } else {
            int key = event.getKeyCode();
            // Lists and scroll views move vertically, so previous/next and left/right become
            // up/down; in RTL left means down and right means up.
            switch (key) {
            case 1001:
            case 1003:
                key = KeyEvent.KEYCODE_DPAD_DOWN;
                break;
            case 1000:
            case 1002:
                key = KeyEvent.KEYCODE_DPAD_UP;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if(contentView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    key = KeyEvent.KEYCODE_DPAD_DOWN;
                } else {
                    key = KeyEvent.KEYCODE_DPAD_UP;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if(contentView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    key = KeyEvent.KEYCODE_DPAD_UP;
                } else {
                    key = KeyEvent.KEYCODE_DPAD_DOWN;
                }
                break;
            default:
                break;
            }
            // An unconsumed key returns false so the caller moves the focus instead.
            if (!dispatchKey(new KeyEvent(0, event.getEventTime(), event.getAction(), key, 0), currentView)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves the selection of the focused grid view.
     *
     * @return whether view changed or not.
     */
    private static boolean dispatchToGridView(MySpinFocusControlEvent event, GridView grid) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            // key releases do not change the selection
            return false;
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int current = grid.getSelectedItemPosition();
            int count = grid.getCount();
            // The selection moves by one within 0..count-1; at either end, and for any other key,
            // false lets the focus leave the grid.
            switch (event.getKeyCode()) {
            case 1001:
            case 1003:
                if (current < count - 1) {
                    grid.setSelection(current + 1);
                    return true;
                }
                break;
            case 1000:
            case 1002:
                if (current > 0) {
                    grid.setSelection(current - 1);
                    return true;
                }
                break;
            default:
                break;
            }
        }
        return false;
    }
}
