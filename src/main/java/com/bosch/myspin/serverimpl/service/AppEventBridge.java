/*
 * Adapter between the app registry and the service: registry events become lifecycle calls on one
 * listener, and app requests go to one callback. It tracks the single resumed app, so a change of
 * foreground app pauses the old app before the new one is resumed.
 */
package com.bosch.myspin.serverimpl.service;

import android.os.Bundle;

import com.bosch.myspin.keyboardlib.ClientId;
import com.bosch.myspin.keyboardlib.MySpinLogger;
import com.bosch.myspin.keyboardlib.RegisteredApp;

/**
 * Turns the app events of the registry and the remote methods into lifecycle calls
 * (registered, resumed, paused, unregistered) and service requests.
 */
public class AppEventBridge implements AppEventListener {

    private static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.AppTransitions;

    /**
     * Requests of the apps to the service.
     */
    public interface Callback {

        void onOpenLauncherRequest();

        void onInitiatePhoneCallRequest(Bundle bundle);

        void onLauncherAppState(ClientId clientId, int state);

        void onDisconnectRequest();
    }

    private final AppLifecycleListener lifecycleListener;
    private final Callback callback;

    /** The app that was last resumed and not paused since. */
    private RegisteredApp resumedApp;

    public AppEventBridge(AppLifecycleListener lifecycleListener, Callback callback) {
        this.lifecycleListener = lifecycleListener;
        this.callback = callback;
    }

    @Override
    public void onAppRegistered(RegisteredApp app) {
        lifecycleListener.onAppRegistered(app);
    }

    @Override
    public void onAppUpdated(RegisteredApp app) {
        // Example: with A resumed, an update for B pauses A, then resumes B. A repeated update for
        // A resumes A again without a pause.
        if (resumedApp != null && !resumedApp.equals(app)) {
            pause(resumedApp);
        }
        MySpinLogger.logDebug(logCategory, "AppEventBridge/resume " + app);
        resumedApp = app;
        lifecycleListener.onAppResumed(app);
    }

    @Override
    public void onAppUnregistered(RegisteredApp app) {
        // Leaving the foreground maps to a pause, not to an unregistration.
        pause(app);
    }

    @Override
    public void onForegroundAppRemoved(RegisteredApp app) {
        // Removal from the registry is the event that reports the app as unregistered.
        lifecycleListener.onAppUnregistered(app);
    }

    private void pause(RegisteredApp app) {
        MySpinLogger.logDebug(logCategory, "AppEventBridge/pause " + app);
        // Clears the tracked app only if it is the one paused; the listener is told in either
        // case.
        if (app.equals(resumedApp)) {
            resumedApp = null;
        }
        lifecycleListener.onAppPaused(app);
    }

    @Override
    public void openLauncher() {
        callback.onOpenLauncherRequest();
    }

    @Override
    public void initiatePhoneCall(Bundle data) {
        callback.onInitiatePhoneCallRequest(data);
    }

    @Override
    public void setLauncherAppState(ClientId clientId, int state) {
        callback.onLauncherAppState(clientId, state);
    }

    @Override
    public void disconnect() {
        callback.onDisconnectRequest();
    }
}
