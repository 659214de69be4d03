package com.bosch.myspin.launcherlib;

import com.bosch.myspin.keyboardlib.LicenseInfo;

/**
 * License information of an {@link AppInfo}.
 */
public class AppLicense extends LicenseInfo {
    /**
     * Passes all four values to LicenseInfo unchanged and adds no state.
     */
    public AppLicense(String key, String id, String token, String packageName) {
        super(key, id, token, packageName);
    }
}
