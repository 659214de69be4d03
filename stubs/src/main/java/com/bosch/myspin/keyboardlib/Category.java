// Stands in for the cloud client library's category struct (cloud client core).
package com.bosch.myspin.keyboardlib;

import java.util.HashSet;
import java.util.Set;

/**
 * A category of a whitelist: its name, localized names and the ids of its apps.
 */
public class Category {

    private final String name;
    private Set<Integer> apps;
    private Set<I18nName> i18nNames;

    public Category(String name) {
        this.name = name;
    }

    Category(Category other) {
        this.name = other.name;
        this.apps = other.apps != null ? new HashSet<>(other.apps) : null;
        this.i18nNames = other.i18nNames;
    }

    public String getName() {
        return name;
    }

    public Set<Integer> getAppIds() {
        return apps;
    }

    public boolean isSetAppIds() {
        return apps != null;
    }

    public int getAppIdsSize() {
        return apps != null ? apps.size() : 0;
    }

    public void setApps(Set<Integer> apps) {
        this.apps = apps;
    }

    public Set<I18nName> getLocalizedNames() {
        return i18nNames;
    }

    public void setI18nNames(Set<I18nName> i18nNames) {
        this.i18nNames = i18nNames;
    }
}
