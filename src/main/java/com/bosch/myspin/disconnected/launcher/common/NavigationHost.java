/*
 * Contract between the launcher pages and the activity that stacks them. Its three abstract
 * methods show, close and act on sub pages. The default methods let simple hosts leave out their
 * own back steps, a menu, status bar updates and the information page events.
 */
package com.bosch.myspin.disconnected.launcher.common;

import android.support.v4.app.Fragment;

/**
 * The page host of the launcher: shows sub pages above the current page and takes the pages'
 * navigation requests.
 */
public interface NavigationHost {

    /**
     * Actions a sub page offers in its header.
     */
    enum SubPageAction {
        /**
         * A sub page reports which of these was tapped through onSubPageAction.
         */
        INFORMATION,
        EXPORT
    }

    /**
     * Shows a sub page above the current page.
     *
     * @param fragment  the page
     * @param slideNext true to slide the page in
     */
    void showSubPage(Fragment fragment, boolean slideNext);

    /**
     * Closes the top sub page.
     */
    void closeSubPage();

    /**
     * Handles an action of a sub page.
     */
    void onSubPageAction(SubPageAction subPageAction);

    /**
     * Goes back one step. Hosts without own steps close the top sub page.
     */
    default void navigateBack() {
        // Without an override, the back button of SubPageHeaderView closes only the top sub page.
        closeSubPage();
    }

    /**
     * Opens the main menu. Hosts without a menu ignore it.
     */
    default void openDrawer() {
    }

    /**
     * Updates the status bar to the shown content. Hosts without own status bar ignore it.
     */
    default void updateStatusBar() {
    }

    /**
     * An information page was shown.
     */
    default void onInfoShown() {
    }

    /**
     * An information page was opened.
     */
    default void onInfoOpened() {
    }

    /**
     * An information page was closed.
     */
    default void onInfoClosed() {
    }
}
