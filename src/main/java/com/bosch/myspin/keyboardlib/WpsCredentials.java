/*
 * Immutable holder of P2P connection credentials, built only through ofPbc or ofPin; the
 * connection type tells which fields are set. For push button only the device address is set, and
 * ssid and password stay null.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Credentials for a Wi-Fi P2P connection to the IVI, received over the Bluetooth setup protocol.
 */
public final class WpsCredentials {

    /**
     * The WPS method the credentials are for.
     */
    public enum ConnectionType {
        PBC,
        PIN
    }

    private final ConnectionType connectionType;

    private final String ssid;

    private final String password;

    private final String deviceAddress;

    private WpsCredentials(final ConnectionType connectionType, final String ssid, final String password,
            final String deviceAddress) {
        this.connectionType = connectionType;
        this.ssid = ssid;
        this.password = password;
        this.deviceAddress = deviceAddress;
    }

    /**
     * @param deviceAddress The P2P device of the IVI to connect to by push button.
     */
    public static WpsCredentials ofPbc(final String deviceAddress) {
        return new WpsCredentials(ConnectionType.PBC, null, null, deviceAddress);
    }

    /**
     * @param pin           The PIN to connect with.
     * @param groupName     The group the IVI offers.
     * @param deviceAddress The P2P device of the IVI to connect to.
     */
    public static WpsCredentials ofPin(final String pin, final String groupName, final String deviceAddress) {
        // The group name is stored as the SSID and the PIN as the password, so getSsid and
        // getPassword return these for PIN credentials.
        return new WpsCredentials(ConnectionType.PIN, groupName, pin, deviceAddress);
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    @Override
    public String toString() {
        // The password is printed as *** when set and as null otherwise, so logs show only whether
        // a PIN exists.
        return "WpsCredentials{" + connectionType + ", ssid=" + ssid + ", password="
                + (password != null ? "***" : null) + ", deviceAddress=" + deviceAddress + "}";
    }
}
