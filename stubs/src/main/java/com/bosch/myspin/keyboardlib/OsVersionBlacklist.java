// Stands in for the cloud client library's OS version blacklist (cloud client core).
package com.bosch.myspin.keyboardlib;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Android versions an app does not support: a comma separated list of versions ("5.1" matches
 * 5.1 and 5.1.x) and inclusive ranges ("6-7.1.2").
 */
public class OsVersionBlacklist {

    private final List<int[][]> ranges = new ArrayList<>();

    public OsVersionBlacklist(String blacklist) throws ParseException {
        int offset = 0;
        for (String item : blacklist.split(",")) {
            String[] bounds = item.trim().split("-", -1);
            if (bounds.length > 2) {
                throw new ParseException("Invalid version range: " + item, offset);
            }
            ranges.add(new int[][] {parse(bounds[0], offset), parse(bounds[bounds.length - 1], offset)});
            offset += item.length() + 1;
        }
    }

    /** @return true if the given Android version is blacklisted */
    public boolean matches(String androidVersion) {
        int[] version;
        try {
            version = parse(androidVersion, 0);
        } catch (ParseException e) {
            return false;
        }
        for (int[][] range : ranges) {
            if (compare(version, range[0]) >= 0 && compare(version, range[1]) <= 0) {
                return true;
            }
        }
        return false;
    }

    /** Compares up to the length of the bound, so "5.1.1" lies within the bound "5.1". */
    private static int compare(int[] version, int[] bound) {
        for (int i = 0; i < bound.length; i++) {
            int part = i < version.length ? version[i] : 0;
            if (part != bound[i]) {
                return Integer.compare(part, bound[i]);
            }
        }
        return 0;
    }

    private static int[] parse(String text, int offset) throws ParseException {
        String trimmed = text.trim();
        if (!trimmed.matches("\\d+(\\.\\d+)*")) {
            throw new ParseException("Invalid version: " + text, offset);
        }
        String[] parts = trimmed.split("\\.");
        int[] version = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            version[i] = Integer.parseInt(parts[i]);
        }
        return version;
    }
}
