/*
 * Keeps a window in focus mode or touch mode and reports the switches through a FocusModeCallback.
 * requestMode asks the window for a mode through FocusEventDispatcher and records a REQUESTED
 * state. A later applyMode call reads the window's real touch mode, settles that state into FOCUS
 * or TOUCH, and calls setFocusEnabled. A touch-mode listener, registered from applyMode and
 * removed in release, pushes the window back whenever its mode drifts from a settled one.
 */
package com.bosch.myspin.keyboardlib;

import android.view.ViewTreeObserver;
import android.view.Window;

/**
 * Controller class to support focus mode on used views and devices.
 */
public class FocusModeController {

    /**
     * The REQUESTED states mark a switch asked of the window that applyMode has not yet confirmed.
     */
    private enum FocusModeState {
        NOT_SET,
        REQUESTED_FOCUS,
        REQUESTED_TOUCH,
        FOCUS,
        TOUCH;
    }

    /**
     * This is set only by setPreferredFocus. While it stays NOT_SET, applyMode just adopts
     * whatever mode the window is in.
     */
    private FocusModeState preferredMode = FocusModeState.NOT_SET;

    private FocusModeState currentMode = FocusModeState.NOT_SET;

    private FocusModeCallback callback;

    private Window window;

    private ViewTreeObserver.OnTouchModeChangeListener touchModeListener =
            new ViewTreeObserver.OnTouchModeChangeListener() {

        @Override
        public void onTouchModeChanged(boolean isInTouchMode) {
            // Only settled modes are defended. While the state is NOT_SET or REQUESTED, changes
            // are left to applyMode.
            if ((currentMode == FocusModeState.FOCUS) || (currentMode == FocusModeState.TOUCH)) {
                final FocusModeState newMode;
                if (isInTouchMode) {
                    newMode = FocusModeState.TOUCH;
                } else {
                    newMode = FocusModeState.FOCUS;
                }
                // For example, if currentMode is FOCUS and a touch sets isInTouchMode to true,
                // requestMode(FOCUS) moves to REQUESTED_FOCUS and switches the window back to
                // focus mode.
                if (currentMode != newMode) {
                    requestMode(currentMode);
                }
            }
        }
    };

    /**
     * Initialize this controller with the given window and callback.
     *
     * @param window
     *            window whose mode is controlled
     * @param callback
     *            callback informed about mode changes
     */
    public FocusModeController(Window window, FocusModeCallback callback) {
        this.window = window;
        this.callback = callback;
    }

    /**
     * @param useFocus
     *            {@code true} if focus is preferred
     */
    public void setPreferredFocus(boolean useFocus) {
        preferredMode = useFocus ? FocusModeState.FOCUS : FocusModeState.TOUCH;
        // Going back to NOT_SET makes the next applyMode register the listener and request the new
        // preferred mode.
        currentMode = FocusModeState.NOT_SET;
    }

    /**
     * @param appHasFocus
     *            {@code true} if view is in focus
     */
    public void requestFocusOrTouch(boolean appHasFocus) {
        requestMode(appHasFocus ? FocusModeState.FOCUS : FocusModeState.TOUCH);
    }

    /**
     * Applies the preferred mode or updates the current mode from the touch mode of the window.
     */
    public void applyMode() {
        final boolean isInTouchMode = window.getDecorView().isInTouchMode();
        // The listener is added only from NOT_SET. release and setPreferredFocus are what return
        // the state to NOT_SET.
        if (currentMode == FocusModeState.NOT_SET) {
            window.getDecorView().getViewTreeObserver().addOnTouchModeChangeListener(touchModeListener);
        }
        if ((currentMode == FocusModeState.NOT_SET) && (preferredMode != FocusModeState.NOT_SET)) {
            requestMode(preferredMode);
        } else {
            switch (currentMode) {
                case FOCUS: {
                    if (isInTouchMode) {
                        callback.setFocusEnabled(false);
                        currentMode = FocusModeState.TOUCH;
                    }
                }
                    break;
                case TOUCH: {
                    if (!isInTouchMode) {
                        callback.setFocusEnabled(true);
                        currentMode = FocusModeState.FOCUS;
                    }
                }
                    break;
                // A pending focus request always resolves here, to FOCUS or TOUCH depending on the
                // window's actual mode.
                case REQUESTED_FOCUS: {
                    if (!isInTouchMode) {
                        callback.setFocusEnabled(true);
                        currentMode = FocusModeState.FOCUS;
                    } else {
                        callback.setFocusEnabled(false);
                        currentMode = FocusModeState.TOUCH;
                    }
                }
                    break;
                // If the window is still in focus mode, the state stays REQUESTED_TOUCH until a
                // later call.
                case REQUESTED_TOUCH: {
                    if (isInTouchMode) {
                        callback.setFocusEnabled(false);
                        currentMode = FocusModeState.TOUCH;
                    }
                }
                    break;
                // With no preference set, the window's mode is adopted without calling the
                // callback. The missing break is harmless because default only breaks.
                case NOT_SET: {
                    currentMode = isInTouchMode ? FocusModeState.TOUCH : FocusModeState.FOCUS;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Release resources in this controller
     */
    public void release() {
        currentMode = FocusModeState.NOT_SET;
        window.getDecorView().getViewTreeObserver().removeOnTouchModeChangeListener(touchModeListener);
    }

    /**
     * Nothing changes when the window is already in the requested mode, so currentMode keeps its
     * old value.
     */
    private void requestMode(FocusModeState mode) {
        final boolean isInTouchMode = window.getDecorView().isInTouchMode();
        switch (mode) {
            case FOCUS: {
                if (isInTouchMode) {
                    currentMode = FocusModeState.REQUESTED_FOCUS;
                    // Touch is disabled before the window switches. setFocusEnabled follows only
                    // when applyMode settles the state.
                    callback.setTouchEnabled(false);
                    FocusEventDispatcher.enableLocalFocus(window);
                }
            }
                break;
            case TOUCH: {
                if (!isInTouchMode) {
                    currentMode = FocusModeState.REQUESTED_TOUCH;
                    callback.setTouchEnabled(true);
                    FocusEventDispatcher.enableLocalTouch(window);
                }
            }
                break;
            default:
                break;
        }
    }
}
