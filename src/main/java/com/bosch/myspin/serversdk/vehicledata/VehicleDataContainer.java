/*
 * Parcelable pair of a key and a permanent flag; identity rests on the key alone, so sets and maps
 * treat containers with the same key as one entry.
 */
package com.bosch.myspin.serversdk.vehicledata;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One vehicle data key of a filter (whitelist entry or filter sent to the head unit). Two
 * containers are equal when their keys are equal.
 */
public class VehicleDataContainer implements Parcelable {

    public static final Creator<VehicleDataContainer> CREATOR = new Creator<VehicleDataContainer>() {
        @Override
        public VehicleDataContainer createFromParcel(Parcel in) {
            // Reads the flag, written as int 1 or 0, then the long key, matching writeToParcel.
            return new VehicleDataContainer(in.readInt() != 0, in.readLong());
        }

        @Override
        public VehicleDataContainer[] newArray(int size) {
            return new VehicleDataContainer[size];
        }
    };

    private final boolean permanent;
    private final long key;

    public VehicleDataContainer(boolean permanent, long key) {
        this.permanent = permanent;
        this.key = key;
    }

    public long getKey() {
        return key;
    }

    @Override
    public boolean equals(Object other) {
        // The permanent flag is ignored: containers (true, 5) and (false, 5) are equal, and a
        // HashSet keeps only the first one added.
        return other instanceof VehicleDataContainer && ((VehicleDataContainer) other).key == key;
    }

    @Override
    public int hashCode() {
        // Hashes only the key, keeping hashCode consistent with equals.
        return Long.hashCode(key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(permanent ? 1 : 0);
        dest.writeLong(key);
    }

    @Override
    public String toString() {
        return String.valueOf(key);
    }
}
