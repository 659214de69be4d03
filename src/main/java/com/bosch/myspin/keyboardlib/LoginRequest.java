/*
 * Exposes a web app's login request through the LauncherProvider interface. The app is returned as
 * the launcher app and the provider's session as the launcher theme. The request is visible when
 * the login is mandatory, and it stays enabled while the session is logged out.
 */
package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.launcherlib.AppInfo;
import com.bosch.myspin.launcherlib.AuthSession;
import com.bosch.myspin.launcherlib.LoginState;
import com.bosch.myspin.myspinui.LauncherProvider;

/**
 * A web app's request that the user logs in to one of its providers. The phone shows the open
 * requests after the drive.
 */
public class LoginRequest implements LauncherProvider {

    private final AppInfo app;
    private final AuthSession session;
    private final boolean mandatory;

    /**
     * @param app the web app asking for the login
     * @param session the session of the provider to log in to
     * @param mandatory true if the web app needs the login, false if it can use it
     */
    public LoginRequest(AppInfo app, AuthSession session, boolean mandatory) {
        this.app = app;
        this.session = session;
        this.mandatory = mandatory;
    }

    @Override
    public AppInfo getLauncherApp() {
        return app;
    }

    @Override
    public AuthSession getLauncherTheme() {
        // The auth session stands in for the theme slot of the interface.
        return session;
    }

    /**
     * @return true if the web app needs the login.
     */
    @Override
    public boolean isVisible() {
        // A request where the login is optional is never shown.
        return mandatory;
    }

    /**
     * @return true while the user is not logged in to the provider.
     */
    @Override
    public boolean isEnabled() {
        // The session's state is read on every call, so the request turns disabled as soon as the
        // user logs in.
        return session.getLoginState() == LoginState.LOGGEDOUT;
    }
}
