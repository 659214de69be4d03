/*
 * Covers a window with one full-size black view while blocked. init sets the flags, attach adds
 * the view once, and detach removes it, so attach does nothing until init has set blocked to true.
 */
package com.bosch.myspin.keyboardlib;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Covers the launcher's window with a block screen, e.g. while the MySpin server is outdated.
 */
public class BlockScreenManager {

    private boolean touchable;
    private boolean blocked;
    private View blockView;

    /**
     * Configure the block screen.
     *
     * @param touchable true if touches pass through the block screen
     * @param blocked true if the block screen is shown
     */
    public void init(boolean touchable, boolean blocked) {
        this.touchable = touchable;
        this.blocked = blocked;
    }

    /**
     * Show the block screen on top of the window's content.
     *
     * @param activity the activity owning the window
     * @param window the window to cover
     */
    public void attach(Activity activity, Window window) {
        // Without blocking, or while a view is already shown, nothing is added, so repeated attach
        // calls never stack covers.
        if (!blocked || blockView != null) {
            return;
        }
        blockView = new View(activity);
        blockView.setBackgroundColor(Color.BLACK);
        // A clickable view consumes touches; with touchable true it stays non-clickable and
        // touches reach the content below.
        blockView.setClickable(!touchable);
        window.addContentView(blockView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Remove the block screen from the window.
     *
     * @param window the covered window
     */
    public void detach(Window window) {
        // Removes the view only if it still has a parent group.
        if (blockView != null && blockView.getParent() instanceof ViewGroup) {
            ((ViewGroup) blockView.getParent()).removeView(blockView);
        }
        // Forgotten in every case, so the next attach can add a new cover.
        blockView = null;
    }
}
