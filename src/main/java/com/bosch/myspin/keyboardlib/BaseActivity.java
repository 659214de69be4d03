/*
 * Holds the focus mode state for the car app screens and routes the head unit's focus control
 * events. FocusModeController reports mode switches through setFocusEnabled, which stores
 * selectionMode and notifies subclasses; every isFocus getter reads that one flag. Events go to
 * the shown dialog if there is one. Otherwise BACK goes first to onKeyPressed and then to resumed
 * BaseFragments, after which every event goes to resumed FocusEventHandler fragments and finally
 * to FocusEventDispatcher on the root view. At most one dialog is tracked: showDialog replaces it
 * and onPause hides it.
 */
package com.bosch.myspin.keyboardlib;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.bosch.myspin.serversdk.SdkInfo;
import com.bosch.myspin.serversdk.focuscontrol.FocusControlListener;
import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlEvent;

/**
 * Base activity of the built-in car apps. It follows the focus (knob) and touch mode of the head
 * unit, passes the head unit's focus control events to its fragments and views, and shows the
 * dialogs of its fragments ({@link BaseFragment#dialogManager}).
 */
public abstract class BaseActivity extends FragmentActivity implements FocusModeCallback, FocusControlListener {

    private FocusModeController focusControl;
    /** true while the app is used with the knob (focus mode), false in touch mode. */
    private boolean selectionMode;
    /** The dialog shown for a fragment, if any. */
    private FocusAwareDialog currentDialog;

    /**
     * Adjusts the layout to the current screen.
     */
    protected abstract void updateLayout();

    /**
     * Called when the screen orientation changed.
     */
    protected abstract void onOrientationChanged(boolean isLandscape);

    /**
     * @return the view whose children receive the focus control events.
     */
    protected abstract View getContentView();

    /**
     * Called when the knob (focus) mode starts; listHasFocus is false when touch mode starts
     * instead.
     */
    public abstract void onFocusEntered(boolean listHasFocus);

    /**
     * Called when the activity's window loses the focus.
     *
     * @param shouldStayAttachedToWindow true if the activity stays on screen
     */
    public abstract void onFocusLeft(boolean shouldStayAttachedToWindow);

    /**
     * Called with the action of a BACK key event of the head unit (0 pressed, 1 released,
     * 1011 leave touch mode), before the fragments get it.
     *
     * @return true if the event was consumed
     */
    protected abstract boolean onKeyPressed(int keyCode);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate because it needs the window; onWindowFocusChanged relies on it
        // already existing.
        focusControl = new FocusModeController(getWindow(), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity registers as the shown activity and so also receives the focus events.
        SdkInfo.getInstance().registerActivity(this);
        updateLayout();
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so SdkInfo holds this activity only while it is
        // resumed.
        SdkInfo.getInstance().unregisterActivity();
        // A dialog still open when the activity pauses is dismissed and forgotten, so it is not
        // shown again on resume.
        if (currentDialog != null) {
            hideDialog(currentDialog);
        }
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any orientation other than landscape, including undefined, reports false.
        onOrientationChanged(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        updateLayout();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // On gaining window focus the controller applies the current mode. On losing it the
            // controller releases, and subclasses learn whether the activity stays, which is false
            // once it is finishing.
            focusControl.applyMode();
        } else {
            focusControl.release();
            onFocusLeft(!isFinishing());
        }
    }

    @Override
    public void setFocusEnabled(boolean isEnabled) {
        // selectionMode is written only here, so every focus getter reflects the controller's last
        // call.
        selectionMode = isEnabled;
        onFocusEntered(isEnabled);
    }

    @Override
    public void setTouchEnabled(boolean isEnabled) {
        // The mode switch is confirmed through setFocusEnabled.
    }

    /**
     * @return true while the app is used with the knob (focus mode).
     */
    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * @return true while the app is used with the knob, the same as {@link #isSelectionMode()}.
     */
    public boolean isFocusControlEnabled() {
        return selectionMode;
    }

    /**
     * @return true while the app is used with the knob, the same as {@link #isSelectionMode()}.
     */
    public boolean isFocusControlActive() {
        return selectionMode;
    }

    /**
     * @return true while the app is used with the knob, the same as {@link #isSelectionMode()}.
     */
    public boolean isFocusModeActive() {
        return selectionMode;
    }

    /**
     * @return true while the app is used with the knob, the same as {@link #isSelectionMode()}.
     */
    public boolean isFocusRequired() {
        return selectionMode;
    }

    /**
     * @return true while the app is used with the knob, the same as {@link #isSelectionMode()}.
     */
    public boolean isFocusNavigationActive() {
        return selectionMode;
    }

    /**
     * Goes back to the screen whose back stack entry has the given name, closing the screens
     * shown after it.
     */
    public void returnToScreen(String screenName) {
        // Flag 0 pops down to the named entry but leaves that entry on the stack, so its screen is
        // shown again.
        getSupportFragmentManager().popBackStack(screenName, 0);
    }

    /**
     * Shows a dialog for a fragment; the dialog takes the focus in focus mode.
     */
    public void showDialog(FocusAwareDialog dialog) {
        // A different dialog that is already shown is dismissed first, so at most one dialog is
        // tracked; showing the same dialog again skips the hide.
        if (currentDialog != null && currentDialog != dialog) {
            hideDialog(currentDialog);
        }
        SdkInfo.getInstance().registerDialog(dialog);
        currentDialog = dialog;
        // The current mode is passed on, so the dialog is shown for either knob or touch use.
        dialog.showRestoringFocus(selectionMode);
    }

    /**
     * Dismisses a dialog shown with {@link #showDialog(FocusAwareDialog)}.
     */
    public void hideDialog(FocusAwareDialog dialog) {
        // Dismisses whatever dialog is given, even one that is not tracked, but clears
        // currentDialog only when the given dialog is the tracked one.
        if (dialog != null) {
            dialog.dismiss();
        }
        if (currentDialog == dialog) {
            currentDialog = null;
        }
    }

    /**
     * Dismisses a dialog, the same as {@link #hideDialog(FocusAwareDialog)}.
     */
    public void dismissDialog(FocusAwareDialog dialog) {
        hideDialog(dialog);
    }

    /**
     * @return true if a fragment may take the focus back: in focus mode while no dialog shows.
     */
    public boolean canRestoreFocus() {
        // False in touch mode, and false in focus mode while the tracked dialog is showing; a
        // tracked dialog that is no longer showing does not block.
        return selectionMode && (currentDialog == null || !currentDialog.isShowing());
    }

    /**
     * @return true if a fragment should focus its saved view again, false if it should drop it.
     */
    public boolean shouldRestoreFocus() {
        return selectionMode;
    }

    @Override
    public void onFocusControlEvent(MySpinFocusControlEvent event) {
        // A dialog counts only while it is showing; its window and root view then replace the
        // activity's, so all knob input goes to the dialog.
        boolean dialogShown = currentDialog != null && currentDialog.isShowing();
        final Window window = dialogShown ? currentDialog.getWindow() : getWindow();
        final View rootView = dialogShown ? currentDialog.getRootView() : getContentView();
        // If either the window or the root view is missing, the event is dropped without any
        // handling.
        if (window == null || rootView == null) {
            return;
        }
        // These events leave touch mode
        if (window.getDecorView().isInTouchMode() && (event.getAction() == 1 || event.getAction() == 1011)) {
            // After switching out of touch mode the event is consumed and goes no further: a
            // dialog switches by releasing its focus, the activity by asking the controller for
            // focus.
            if (dialogShown) {
                currentDialog.releaseFocus();
            } else {
                focusControl.requestFocusOrTouch(true);
            }
            return;
        }
        if (!dialogShown) {
            // BACK goes to the activity first, then to the shown fragments.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // The event's action (0, 1 or 1011) is passed in as keyCode; a true result stops
                // all further handling.
                if (onKeyPressed(event.getAction())) {
                    return;
                }
                // Each resumed BaseFragment receives the action and whether it equals 0 (pressed);
                // the first one that returns true ends dispatch.
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment.isResumed() && fragment instanceof BaseFragment
                            && ((BaseFragment) fragment).onFocusAction(event.getAction(), event.getAction() == 0)) {
                        return;
                    }
                }
            }
            // Fragments that handle the knob themselves get every event before the views.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment.isResumed() && fragment instanceof FocusEventHandler
                        && ((FocusEventHandler) fragment).handleFocusEvent(event)) {
                    return;
                }
            }
        }
        // Reached when a dialog is showing, or when neither the activity nor any fragment consumed
        // the event.
        FocusEventDispatcher.dispatchFocusEvent(event, rootView, window);
    }
}
