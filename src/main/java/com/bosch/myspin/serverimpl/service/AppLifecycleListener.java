package com.bosch.myspin.serverimpl.service;

import com.bosch.myspin.keyboardlib.RegisteredApp;

/**
 * Lifecycle of the client apps shown on the head unit.
 */
public interface AppLifecycleListener {

    /** The app has registered at the service. */
    void onAppRegistered(RegisteredApp app);

    /** The app is gone. */
    void onAppUnregistered(RegisteredApp app);

    /** The app has come to the foreground. */
    void onAppResumed(RegisteredApp app);

    /** The app has left the foreground. */
    void onAppPaused(RegisteredApp app);
}
