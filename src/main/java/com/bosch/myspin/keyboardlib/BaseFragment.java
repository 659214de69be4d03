/*
 * Keeps the host activity in dialogManager while attached and carries the focused view across
 * pause and resume. onPause records the focused view, and onResume calls onRestoreFocus only when
 * the host reports canRestoreFocus. restoreFocus(true) focuses the recorded view, while
 * restoreFocus(false) forgets it. Subclasses override onRestoreFocus to choose their own target,
 * and getFragmentTag/getFragmentKey to name the screen.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base fragment of the built-in car apps' screens, shown by a {@link BaseActivity}. It keeps its
 * focused view while paused and focuses it again when the knob mode allows it.
 */
public abstract class BaseFragment extends Fragment {

    /** The hosting activity, which shows the fragment's dialogs; null while detached. */
    protected BaseActivity dialogManager;

    /** The view focused when the fragment was paused. */
    private View savedFocus;

    /**
     * @return the tag of this screen.
     */
    public abstract String getFragmentTag();

    /**
     * @return the key the host builds the fragment's transaction tag from; the tag of the screen
     * unless a subclass tells screens of one kind apart.
     */
    public String getFragmentKey() {
        // Screens of one kind share this key unless a subclass overrides it.
        return getFragmentTag();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // For any other context dialogManager stays null, and the subclasses that copy it get null
        // too.
        if (context instanceof BaseActivity) {
            dialogManager = (BaseActivity) context;
        }
    }

    @Override
    public void onDetach() {
        // Cleared before super.onDetach.
        dialogManager = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check makes onRestoreFocus run only while attached to a BaseActivity, which the
        // default implementation below relies on.
        if (dialogManager != null && dialogManager.canRestoreFocus()) {
            onRestoreFocus();
        }
    }

    @Override
    public void onPause() {
        saveFocus();
        super.onPause();
    }

    /**
     * Called when the fragment may take the focus back.
     *
     * @return true if the focus was placed
     */
    protected boolean onRestoreFocus() {
        // Needs an attached host, which onResume checks; the host decides between focusing the
        // saved view and forgetting it.
        return restoreFocus(dialogManager.shouldRestoreFocus());
    }

    /**
     * Remembers the focused view of the fragment.
     */
    protected void saveFocus() {
        View view = getView();
        // Overwritten only when a view holds the focus, so a pause without any focus keeps the
        // earlier saved view.
        if (view != null && view.findFocus() != null) {
            savedFocus = view.findFocus();
        }
    }

    /**
     * Focuses the saved view again, or drops it.
     *
     * @param isExiting true to focus the saved view, false to drop it
     * @return true if a view took the focus
     */
    public boolean restoreFocus(boolean isExiting) {
        if (!isExiting) {
            savedFocus = null;
            return false;
        }
        // Returns false when nothing is saved or the view refuses the focus; after a success the
        // view stays saved for the next restore.
        return savedFocus != null && savedFocus.requestFocus();
    }

    /**
     * Offers the action of a BACK key event of the head unit to the fragment.
     *
     * @param action the action of the event (0 pressed, 1 released, 1011 leave touch mode)
     * @param isPressed true for a press
     * @return true if the fragment consumed the action
     */
    public boolean onFocusAction(int action, boolean isPressed) {
        // By default no action is consumed.
        return false;
    }
}
