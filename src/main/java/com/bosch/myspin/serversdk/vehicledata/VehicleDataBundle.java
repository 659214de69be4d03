package com.bosch.myspin.serversdk.vehicledata;

import android.os.Bundle;

import java.util.Set;

/**
 * Vehicle data with a timestamp.
 */
public class VehicleDataBundle {

    private final Bundle data;
    private long timestamp;

    public VehicleDataBundle(long timestamp, final Bundle data) {
        // Rejecting null here means the other methods never need a null check on data.
        if (data == null) {
            throw new IllegalArgumentException("Bundle is null!");
        }
        this.timestamp = timestamp;
        this.data = data;
    }

    /**
     * Checks if this Bundle has the given key
     *
     * @param key
     *            Key used for storage.
     * @return true, if the key is found in this Bundle
     */
    public boolean hasKey(final String key) {
        return data.containsKey(key);
    }

    /**
     * @return A set of all keys that are stored in this Bundle. Use keys to extract the stored data
     */
    public Set<String> getKeys() {
        return data.keySet();
    }

    public Object get(final String key) {
        return data.get(key);
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns this Bundle's content as a formatted String
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[");
        boolean itemAdded = false;

        // Every entry gets a trailing comma, and the last comma is removed afterwards. For
        // example, speed=5 and gear=2 give "[speed: 5,gear: 2]", and an empty bundle gives "[]".
        for (String key : data.keySet()) {
            builder.append(key).append(": ").append(data.get(key)).append(",");
            itemAdded = true;
        }

        if (itemAdded) {
            builder.deleteCharAt(builder.length() - 1);
        }

        builder.append("]");

        return builder.toString();
    }
}
