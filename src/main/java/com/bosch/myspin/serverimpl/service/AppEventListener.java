package com.bosch.myspin.serverimpl.service;

import android.os.Bundle;

import com.bosch.myspin.keyboardlib.ClientId;
import com.bosch.myspin.keyboardlib.RegisteredApp;

/**
 * Events of the client apps as the app registry and the remote methods report them.
 */
public interface AppEventListener {

    /** A new app (or one whose binder had died) has registered. */
    void onAppRegistered(RegisteredApp app);

    /** The app has been selected as the foreground app. */
    void onAppUpdated(RegisteredApp app);

    /** The former foreground app is no longer in the foreground. */
    void onAppUnregistered(RegisteredApp app);

    /** The app has been removed from the registry. */
    void onForegroundAppRemoved(RegisteredApp app);

    /** An app asks to open the launcher. */
    void openLauncher();

    /** An app asks to call through the head unit (extras name and phonenumber). */
    void initiatePhoneCall(Bundle data);

    /** The launcher reports its state. */
    void setLauncherAppState(ClientId clientId, int state);

    /** An app asks to end the connection. */
    void disconnect();
}
