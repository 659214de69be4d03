/*
 * Wraps a whitelist AppCategory as a launcher Category whose identity is its English name, so the
 * HashSets built in AppListManager and the Collections.disjoint check in getAppsFor match
 * categories by name.
 */
package com.bosch.myspin.launcherlib.internal;

import com.bosch.myspin.keyboardlib.AppCategory;
import com.bosch.myspin.launcherlib.Category;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class CategoryImpl implements Category {

    private AppCategory category;

    CategoryImpl(AppCategory category) {
        this.category = category;
    }

    /**
     * Gets the category in English
     * @return the category in English
     */
    @Override
    public String getName() {
        return category.getName();
    }

    /**
     * Gets the localized category names
     * @return the localized category names
     */
    @Override
    public Map<String, String> getLocalizedNames() {
        Map<String, String> localizedNames = new HashMap<>(this.category.getLocalizedNames());
        // Put after copying, so the English entry always holds the base name and replaces any
        // English entry in the copied map.
        localizedNames.put(Locale.ENGLISH.getLanguage(), this.category.getName());
        return localizedNames;
    }

    @Override
    public int hashCode() {
        return (getName() != null ? getName().hashCode() : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CategoryImpl)) {
            return false;
        }
        CategoryImpl that = (CategoryImpl) obj;
        // Compares names only, matching hashCode; localized names do not affect equality.
        return this.getName().equals(that.getName());
    }
}
