/*
 * Couples a scrolling view with a bar. The bar reads range, extent and offset to place itself,
 * calls setProgress to move the view, and registers one listener to hear of scrolling.
 */
package com.bosch.myspin.connectedcommon.scroll;

/**
 * A scrolling view that an external {@link ScrollBar} can follow and drive.
 */
public interface MySpinScrollable {

    /**
     * Listener told whenever the scrollable has scrolled.
     */
    interface ScrolledListener {
        void onMySpinScrollableScrolled();
    }

    int getComputedVerticalScrollRange();

    int getComputedVerticalScrollExtent();

    int getComputedVerticalScrollOffset();

    /**
     * Scrolls to the given progress, 0 being the top and 1 the bottom.
     */
    void setProgress(float progress);

    void setOnMySpinScrollableScrolledListener(ScrolledListener scrolledListener);
}
