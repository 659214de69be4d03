package com.bosch.myspin.launcherlib;

import java.util.Map;

/**
 * A category of apps of the whitelist.
 */
public interface Category {

    /**
     * @return the name of the category
     */
    String getName();

    /**
     * @return the localized names, keyed by language code
     */
    Map<String, String> getLocalizedNames();
}
