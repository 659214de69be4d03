/*
 * Maps each key to its latest bundle, with a new put replacing the old value. The linked map keeps
 * keys in first-insertion order, which the iterator follows. get returns null for an unknown key,
 * and the class does no locking.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Bundle;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The last value of each vehicle data key, for apps that register later. Iterates over the keys.
 */
public class VehicleDataCache implements Iterable<Long> {

    private final Map<Long, Bundle> values = new LinkedHashMap<>();

    public Bundle get(long key) {
        return values.get(key);
    }

    public void put(long key, Bundle value) {
        values.put(key, value);
    }

    public void clear() {
        values.clear();
    }

    @Override
    public Iterator<Long> iterator() {
        return values.keySet().iterator();
    }
}
