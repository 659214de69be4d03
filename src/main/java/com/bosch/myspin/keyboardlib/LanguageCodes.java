package com.bosch.myspin.keyboardlib;

import java.util.Locale;

/**
 * Utility class for normalizing language codes.
 */
public class LanguageCodes
{
    /**
     * Normalize language strings by mapping legacy ISO 639 language codes to their current form
     * @param locale Locale whose language code is normalized
     * @return normalized language code
     */
    public static String normalizeLanguage(Locale locale)
    {
        // Locale.getLanguage() may still report the older codes for these languages, so they are
        // mapped to their current form here.
        String language = locale.getLanguage();
        switch (language)
        {
            case "iw":
                language="he"; // he seems to be the latest representation
                break;
            case "in":
                language="id"; // id seems to be the latest representation
                break;
            case "ji":
                language="yi"; // yi seems to be the latest representation
                break;
            // Any other code, including an empty one, is returned unchanged.
            default:
                break;
        }

        return language;
    }

    /**
     * Get the normalized ISO language code for a Locale
     * @param locale Locale whose language code is returned
     * @return normalized language code
     */
    public static String getNormalizedLanguage(Locale locale)
    {
        // Same result as normalizeLanguage.
        return LanguageCodes.normalizeLanguage(locale);
    }


}
