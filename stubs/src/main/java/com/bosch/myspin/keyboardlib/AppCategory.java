// Stands in for the cloud client library's app category (cloud client core).
package com.bosch.myspin.keyboardlib;

import java.util.Map;

/**
 * A category of apps with its names by language; categories are equal by name.
 */
public class AppCategory {

    private final String name;
    private final Map<String, String> localizedNames;

    public AppCategory(String name, Map<String, String> localizedNames) {
        this.name = name;
        this.localizedNames = localizedNames;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getLocalizedNames() {
        return localizedNames;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AppCategory && name.equals(((AppCategory) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
