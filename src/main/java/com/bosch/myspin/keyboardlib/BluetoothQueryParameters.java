/*
 * Builds fixed sets of Bluetooth profile constants through two static factories, and the package
 * reads them back with getProfiles.
 */
package com.bosch.myspin.keyboardlib;

import android.bluetooth.BluetoothProfile;

/**
 * The Bluetooth profiles a query looks at.
 */
public final class BluetoothQueryParameters {

    private final int[] profiles;

    private BluetoothQueryParameters(int... profiles) {
        this.profiles = profiles;
    }

    /**
     * Returns a copy, so a caller that changes the array cannot alter the profiles this object
     * holds.
     */
    int[] getProfiles() {
        return profiles.clone();
    }

    /** Hands-free and audio profiles, for the Bluetooth info of the head unit. */
    public static BluetoothQueryParameters getInfoParameters() {
        return new BluetoothQueryParameters(BluetoothProfile.HEADSET, BluetoothProfile.A2DP);
    }

    /** The hands-free profile only. */
    public static BluetoothQueryParameters getHfpParameters() {
        return new BluetoothQueryParameters(BluetoothProfile.HEADSET);
    }
}
