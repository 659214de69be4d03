package com.bosch.myspin.myspinui;

import com.bosch.myspin.launcherlib.AppInfo;
import com.bosch.myspin.launcherlib.AuthSession;

/**
 * Interface for wrapper classes providing information about an application used in the mySPIN UI.
 */
public interface LauncherProvider {

    /** Get the {@link AppInfo} representation of the application. */
    AppInfo getLauncherApp();

    /** @return The {@link AuthSession} of the application. */
    AuthSession getLauncherTheme();

    /**
     * @return true when the application is displayed on the Home screen.
     */
    boolean isVisible();

    /**
     * @return true when the application can be started.
     */
    boolean isEnabled();
}
