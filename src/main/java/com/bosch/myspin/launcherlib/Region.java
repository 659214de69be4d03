package com.bosch.myspin.launcherlib;

import android.os.Parcelable;

import java.util.Locale;

/**
 * A region the launcher can be set to; it decides the whitelist apps and the cloud services.
 * Screens pass it on in intents and saved state.
 */
public interface Region extends Parcelable {

    /** @return the ISO 3166 code of the region */
    String getIsoCode();

    /** @return the country code of the region, used e.g. to tell China apart */
    String getCountryCode();

    /**
     * @param locale language of the name, or null for the default locale
     * @return the region's name in that language
     */
    String getDisplayName(Locale locale);
}
