/*
 * Lists the connection states shown to the user, each with a label returned by toString and string
 * resources for its description. The states are Parcelable, and a state crosses a Parcel as its
 * ordinal only.
 */
package com.bosch.myspin.wlan;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.bosch.myspin.disconnected.ResourceIds.StringRes;

public enum ConnectivityState implements Parcelable {
    BT_DISCONNECTED(StringRes.connectivityStateBtDisconnected, "BT_DISCONNECTED"),

    /**
     * Uses the disconnected text, so the user sees the same description while connecting.
     */
    BT_CONNECTING(StringRes.connectivityStateBtDisconnected, "BT_CONNECTING"),

    BT_CONNECTED(StringRes.connectivityStateBtConnected, "BT_CONNECTED"),

    /**
     * Uses the Bluetooth connected text, so it reads the same as BT_CONNECTED.
     */
    WLAN_DISCONNECTED(StringRes.connectivityStateBtConnected, "WLAN_DISCONNECTED"),

    WLAN_CONNECTING(StringRes.connectivityStateWlanConnecting, "WLAN_CONNECTING"),

    /**
     * This is the only state with a detail resource; getDescription combines the two strings.
     */
    CONNECTED(StringRes.connectivityStateConnected, StringRes.connectivityStateConnectedDetail, "CONNECTED"),

    ERROR(StringRes.connectivityStateError, "ERROR"),

    BT_NOT_PAIRED(StringRes.connectivityStateBtNotPaired, "BT_NOT_PAIRED"),

    BT_DISABLED(StringRes.connectivityStateBtDisabled, "BT_DISABLED"),

    WLAN_DISABLED(StringRes.connectivityStateWlanDisabled, "WLAN_DISABLED"),

    SYSTEM_WINDOW_PERMISSION_MISSING(StringRes.connectivityStateSystemWindowPermissionMissing, "SYSTEM_WINDOW_PERMISSION_MISSING"),

    LOCATION_PERMISSION_MISSING(StringRes.connectivityStateLocationPermissionMissing, "LOCATION_PERMISSION_MISSING"),

    LOCATION_ACCESS_DISABLED(StringRes.connectivityStateLocationAccessDisabled, "LOCATION_ACCESS_DISABLED");

    private String label;

    /**
     * Zero marks the absence of a detail string, since valid Android resource ids are nonzero.
     */
    private int detailResId;

    private int resId;

    ConnectivityState(int resId, String label) {
        this.resId = resId;
        this.label = label;
        detailResId = 0;
    }

    ConnectivityState(int resId, int detailResId, String label) {
        this.resId = resId;
        this.detailResId = detailResId;
        this.label = label;
    }

    public String getDescription(Resources resources) {
        if (detailResId != 0) {
            // The detail text is passed as a format argument, so the main string needs a
            // placeholder for it.
            return resources.getString(resId, resources.getString(detailResId));
        } else {
            return resources.getString(resId);
        }
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written, so sender and receiver must share the same constant order.
        // Reordering or inserting constants changes what a received number means.
        dest.writeInt(this.ordinal());
    }

    public static final Parcelable.Creator<ConnectivityState> CREATOR = new Parcelable.Creator<ConnectivityState>() {
        @Override
        public ConnectivityState createFromParcel(Parcel in) {
            // An ordinal outside 0 to 12 throws ArrayIndexOutOfBoundsException.
            return ConnectivityState.values()[in.readInt()];
        }

        @Override
        public ConnectivityState[] newArray(int size) {
            return new ConnectivityState[size];
        }
    };
}
