/*
 * Holds a device address and query parameters; BluetoothQueryManager takes the profiles from
 * getProfiles, hands each proxy to onProfile, and calls onFinished once at the end. Subclasses use
 * isConnected inside onProfile to test the device against a proxy.
 */
package com.bosch.myspin.keyboardlib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import java.util.List;

/**
 * A query of the connection state of a Bluetooth device (by its address; an empty address stands
 * for any device) in the profiles of its parameters, run by the {@link BluetoothQueryManager}.
 */
public abstract class BluetoothQuery {

    private final String address;
    private final BluetoothQueryParameters parameters;

    BluetoothQuery(String address, BluetoothQueryParameters parameters) {
        this.address = address;
        this.parameters = parameters;
    }

    int[] getProfiles() {
        return parameters.getProfiles();
    }

    /**
     * Returns true if the device of the query is connected in the given profile proxy.
     */
    boolean isConnected(BluetoothProfile proxy) {
        List<BluetoothDevice> devices = proxy.getConnectedDevices();
        for (BluetoothDevice device : devices) {
            // A null or empty address matches the first connected device; otherwise the address is
            // compared ignoring case.
            if (address == null || address.isEmpty() || address.equalsIgnoreCase(device.getAddress())) {
                return true;
            }
        }
        // Also false when the proxy lists no connected devices.
        return false;
    }

    /** Called with the proxy of each profile of the parameters. */
    abstract void onProfile(int profile, BluetoothProfile proxy);

    /** Called once all profiles have been looked at, or none can be (no adapter). */
    abstract void onFinished();
}
