/*
 * A single instance that reports the launcher's visibility. It packs the code of the given state
 * into a Bundle under the launcher-state key and passes that Bundle to SdkInfo.callMethod.
 */
package com.bosch.myspin.serversdk;

import android.os.Bundle;

/**
 * Launcher-only calls to the MySpinService.
 */
public final class ServerSdk {

    private static final ServerSdk INSTANCE = new ServerSdk();

    private ServerSdk() {
    }

    public static ServerSdk getInstance() {
        return INSTANCE;
    }

    /**
     * Reports the visibility of the launcher to the head unit (service method 21).
     */
    public void setLauncherState(LauncherStatus.Visibility state) {
        Bundle arguments = new Bundle();
        arguments.putInt("com.bosch.myspin.KEY_LAUNCHER_APP_STATE", state.getCode());
        SdkInfo.getInstance().callMethod(21, arguments);
    }
}
