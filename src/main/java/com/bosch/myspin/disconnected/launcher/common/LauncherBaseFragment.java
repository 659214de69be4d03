/*
 * Abstract page fragment that stores the NavigationHost its host passes in. It also offers an
 * empty reset hook for pages that keep state to override.
 */
package com.bosch.myspin.disconnected.launcher.common;

import android.support.v4.app.Fragment;

/**
 * Base of the launcher pages: a page knows the {@link NavigationHost} that shows it.
 */
public abstract class LauncherBaseFragment extends Fragment {

    /**
     * Null until setNavigationHost is called. Subclasses read the field directly.
     */
    protected NavigationHost navigationHost;

    /**
     * @param navigationHost the host that shows this page and its sub pages
     */
    public void setNavigationHost(final NavigationHost navigationHost) {
        this.navigationHost = navigationHost;
    }

    /**
     * Brings the page back to its first state before it is shown from the main menu again.
     * Pages without such state keep it as is.
     */
    public void reset() {
    }
}
