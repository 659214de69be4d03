package com.bosch.myspin.disconnected.launcher.guide.setup;

import com.bosch.myspin.launcherlib.Region;

/**
 * Callbacks of the setup pages to the setup wizard.
 */
public interface SetupListener {

    /**
     * @param permissionResult true if the permissions the app needs are granted
     */
    void onPermissionResult(boolean permissionResult);

    /**
     * @param yesClicked true if the user accepted the dialog
     */
    void onDialogDismissed(boolean yesClicked);

    /**
     * @param selectedRegion the region picked by the user
     */
    void onRegionSelected(Region selectedRegion);

    /**
     * @return the region picked by the user, or null
     */
    Region getRegion();

    /**
     * Completes the setup and starts the main screen.
     *
     * @param isVehicleModeOn true if the main screen starts in vehicle mode
     */
    void finishSetup(boolean isVehicleModeOn);
}
