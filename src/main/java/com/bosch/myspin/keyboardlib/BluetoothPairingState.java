package com.bosch.myspin.keyboardlib;

/**
 * Bluetooth adapter state with regard to the IVI.
 */
public enum BluetoothPairingState {
    BT_PAIRED,
    BT_DISABLED,
    BT_NOT_PAIRED
}
