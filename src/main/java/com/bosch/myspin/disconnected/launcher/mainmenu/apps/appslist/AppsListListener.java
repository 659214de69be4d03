/*
 * Two-way contract between the apps page and its vehicle layout: the layout reports gestures
 * through setSettled and reads getState to decide whether to handle a touch.
 */
package com.bosch.myspin.disconnected.launcher.mainmenu.apps.appslist;

/**
 * The apps page as seen by its vehicle layout: whether a touch gesture is going on and whether
 * the page is in its normal state (only then the layout takes touches).
 */
public interface AppsListListener {

    /**
     * State of the apps page.
     */
    enum State {
        NORMALIZED,
        NOT_NORMALIZED
    }

    /**
     * @param settled false while a touch gesture is going on
     */
    void setSettled(boolean settled);

    /**
     * @return the state of the apps page
     */
    State getState();
}
