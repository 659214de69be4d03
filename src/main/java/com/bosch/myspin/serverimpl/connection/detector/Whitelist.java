/*
 * Holds head-unit filters for the network detection and answers whether they block every head
 * unit. Each filter maps identification keys to their accepted values. isBlocked looks only at
 * whether the value lists are empty, never at actual broadcasts.
 */
package com.bosch.myspin.serverimpl.connection.detector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Filters for the head units the network detection accepts. A broadcast passes when its
 * identification matches every key of one filter; an empty whitelist accepts every broadcast.
 */
public class Whitelist implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Keys of a head unit's identification.
     */
    public enum FilterKey {
        MANUFACTURER,
        MODEL,
        VENDOR,
        VERSION
    }

    /**
     * Kept in insertion order; getEntries hands out this list itself, not a copy.
     */
    private final ArrayList<Map<FilterKey, List<String>>> entries = new ArrayList<>();

    /**
     * Adds a filter: each key with the values it accepts.
     */
    public void addFilter(Map<FilterKey, List<String>> filter) {
        entries.add(filter);
    }

    public Iterable<Map<FilterKey, List<String>>> getEntries() {
        return entries;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * @return true if there are filters but none of them can match, because each has a key that
     * accepts no value; then no head unit passes.
     */
    public boolean isBlocked() {
        if (entries.isEmpty()) {
            return false;
        }
        // A filter is matchable when every key has a non-empty value list, and one matchable
        // filter is enough to unblock. Example: {MODEL: []} and {VENDOR: null} together give true,
        // while adding an empty filter {} gives false, since it has no key that can fail.
        for (Map<FilterKey, List<String>> filter : entries) {
            boolean matchable = true;
            for (List<String> values : filter.values()) {
                matchable &= values != null && !values.isEmpty();
            }
            if (matchable) {
                return false;
            }
        }
        return true;
    }
}
