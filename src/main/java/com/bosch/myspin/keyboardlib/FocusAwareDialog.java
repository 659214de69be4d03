package com.bosch.myspin.keyboardlib;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * Base class for Focus aware dialogs for Mobile Spin.
 * The dialog handles the Mobile Spin focus using its
 * {@link com.bosch.myspin.keyboardlib.FocusModeController}.
 */
public class FocusAwareDialog extends Dialog implements FocusModeCallback {

    /**
     * The controller handling the focus on Mobile Spin.
     */
    private FocusModeController focusController;

    /**
     * Indicates that the next focus event will be the first one to this dialog.
     */
    private boolean firstFocus = true;

    /**
     * The dialog's root view.
     */
    private View rootView;

    /**
     * Passed to the focus controller as preferred focus when the dialog first gains focus.
     */
    private boolean restoreFocus;

    /**
     * View which takes the focus when focus is enabled.
     */
    private View initialFocusView;

    /**
     * Creates a new {@link FocusAwareDialog} instance.
     *
     * @param context  context in which to show this dialog.
     * @param theme the theme of the dialog
     */
    public FocusAwareDialog(Context context, int theme) {
        super(context, theme);
        // The controller only exists when a window does, and the focus callbacks below use it
        // without a check.
        if (getWindow() != null) {
            focusController = new FocusModeController(getWindow(), this);
        }
    }

    /**
     * Sets the initial view showing focus, when using M-Spin cursor focus.
     * @param initialFocusView the view to be focused.
     */
    public void setInitialFocusView(View initialFocusView) {
        this.initialFocusView = initialFocusView;
    }

    /**
     * Gets the dialogs root view.
     * @return the root view.
     */
    public View getRootView() {
        return rootView;
    }

    /**
     * Sets the view to be used as root view of the dialog.
     * @param rootView The dialog view.
     */
    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    /**
     * Applies the focus mode when the window gains focus and releases it when it loses focus.
     */
    @Override
    public void onWindowFocusChanged(boolean getsFocus) {
        super.onWindowFocusChanged(getsFocus);
        if (getsFocus) {
            // The preferred focus is passed on only at the first gain after show, not when focus
            // later returns from another window.
            if (firstFocus) {
                focusController.setPreferredFocus(restoreFocus);
            }
            focusController.applyMode();
            firstFocus = false;
        } else {
            // Losing window focus releases the controller; the next gain applies the mode again.
            focusController.release();
        }
    }

    /**
     * Sets the focus from Mobile Spin cursor to this dialog.
     * This focuses the given {@link #initialFocusView}.
     */
    @Override
    public void setFocusEnabled(boolean enabled) {
        // only process if enabled is true
        if (enabled && initialFocusView != null) {
            // Disabling does nothing, and without an initial focus view nothing is focused.
            initialFocusView.requestFocus();
        }
    }

    /**
     * Releases the M-Spin focus from this dialog.
     */
    public void releaseFocus() {
        focusController.requestFocusOrTouch(true);

    }

    @Override
    public void setTouchEnabled(boolean enabled) {
        // intentionally empty
    }

    /**
     * Resetting the flag keeps an earlier showRestoringFocus(true) from carrying over.
     */
    @Override public void show() {
        // prevent focus restore
        restoreFocus = false;
        super.show();
    }

    public void showRestoringFocus(boolean restoreFocus) {
        // This takes effect at the first focus gain after this show.
        this.restoreFocus = restoreFocus;
        super.show();
    }

    /**
     * Dismisses this dialog; the next focus gain is treated as the first one again.
     */
    @Override
    public void dismiss() {
        // Resetting here makes the next show pass the preferred focus again.
        firstFocus = true;
        super.dismiss();
    }

    @Override
    public void cancel() {
        firstFocus = true;
        super.cancel();
    }
}
