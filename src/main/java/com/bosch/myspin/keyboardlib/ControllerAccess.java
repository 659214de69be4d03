/*
 * Fetches the current launcher service from the LauncherManager singleton and narrows it to one of
 * two controller types. Either method throws KeyboardStateException when the instance has another
 * type. Neither method keeps state, and each queries the manager again on every call, so callers
 * always get whatever launcher is current.
 */
package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.launcherlib.LauncherManager;
import com.bosch.myspin.launcherlib.LauncherService;
import com.bosch.myspin.launcherlib.internal.MySpinLauncherController;

/**
 * A convenience utility for obtaining the SDK's common controller.
 */
public final class ControllerAccess {

    /**
     * Obtains the launcher's controller as {@link PrivateMySpinController}.
     *
     * @return The launcher's controller.
     * @throws KeyboardStateException If the returned controller is not the one expected.
     */
    public static PrivateMySpinController getPrivateController() throws KeyboardStateException {
        LauncherService controller = LauncherManager.getInstance().getLauncher();
        // instanceof is also false for null, so a missing launcher gets the same exception rather
        // than a null return.
        if (!(controller instanceof PrivateMySpinController)) {
            throw new KeyboardStateException("MySpinLauncher didn't return an instance of PrivateMySpinController.");
        }
        return (PrivateMySpinController) controller;
    }

    /**
     * Obtains the launcher's controller as {@link MySpinLauncherController}.
     *
     * @return The launcher's controller implementation.
     * @throws KeyboardStateException If the returned controller is not the one expected.
     */
    public static MySpinLauncherController getControllerImpl() throws KeyboardStateException {
        LauncherService controller = LauncherManager.getInstance().getLauncher();
        // Same check as above against the implementation type, so a launcher can pass one accessor
        // and fail the other.
        if (!(controller instanceof MySpinLauncherController)) {
            throw new KeyboardStateException("MySpinLauncher didn't return an instance of MySpinLauncherController.");
        }
        return (MySpinLauncherController) controller;
    }
}
