package com.bosch.myspin.launcherlib;

import java.util.Locale;

/**
 * A keyboard the head unit can show for text input.
 */
public interface KeyboardInfo {

    /**
     * @return the keyboard id, e.g. "com.bosch.myspin.keyboard.en"
     */
    String getKey();

    /**
     * @param locale the locale of the name, null for the default locale
     * @return the localized name of the keyboard
     */
    String getLocalizedName(Locale locale);

    /**
     * @return true if the keyboard is always available
     */
    boolean isInstalled();
}
