/*
 * Answers the app's feature questions by reading boolean and string-array configuration resources
 * through the application context on every call. The single instance holds no state of its own, so
 * each getter returns whatever the current resources resolve to, and nothing is cached between
 * calls.
 */
package com.bosch.myspin.keyboardlib;

import android.content.res.Resources;

import com.bosch.myspin.disconnected.MySpinApplication;
import com.bosch.myspin.disconnected.R;

/**
 * Build configuration of the phone app: which features and pages the app offers. The values
 * come from the app's configuration resources.
 */
public final class AppConfig {

    private static AppConfig instance;

    private AppConfig() {
    }

    /**
     * @return the configuration of the app
     */
    public static synchronized AppConfig getInstance() {
        // The method is synchronized, so two threads making the first call cannot both see null
        // and build two instances; every later call returns the object made here.
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    public boolean isLaunchInVehicleMode() {
        // Like every getter here, an id with no matching resource makes Resources throw
        // NotFoundException rather than return a default value.
        return resources().getBoolean(R.bool.configLaunchInVehicleMode);
    }

    public boolean shouldSaveVehicleLocation() {
        return resources().getBoolean(R.bool.configSaveVehicleLocation);
    }

    public boolean isFragmentRefreshEnabled() {
        return resources().getBoolean(R.bool.configFragmentRefresh);
    }

    public boolean isWelcomeEnabled() {
        return resources().getBoolean(R.bool.configWelcome);
    }

    public boolean isWhitelistSwitchEnabled() {
        return resources().getBoolean(R.bool.configWhitelistSwitch);
    }

    public boolean isKeyboardEnabled() {
        return resources().getBoolean(R.bool.configKeyboard);
    }

    public boolean isCameraEnabled() {
        return resources().getBoolean(R.bool.configCamera);
    }

    /**
     * @return the keys of the keyboards the app offers
     */
    public String[] getSupportedKeyboards() {
        return resources().getStringArray(R.array.configSupportedKeyboards);
    }

    public boolean isCustomHelpTextEnabled() {
        return resources().getBoolean(R.bool.configCustomHelpText);
    }

    public boolean isKeyboardToggleEnabled() {
        return resources().getBoolean(R.bool.configKeyboardToggle);
    }

    public boolean isVehicleFinderEnabled() {
        return resources().getBoolean(R.bool.configVehicleFinder);
    }

    public boolean isOptionalMenuItemEnabled() {
        return resources().getBoolean(R.bool.configOptionalMenuItem);
    }

    private static Resources resources() {
        // Looked up on each call instead of stored, so every getter relies on
        // MySpinApplication.getAppContext() returning a context at the moment it runs.
        return MySpinApplication.getAppContext().getResources();
    }
}
