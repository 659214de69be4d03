/*
 * Picks an app's display title from labels keyed by language, trying the user's preferred locales
 * in order.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Build;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads an app's title from its whitelist metadata (labels keyed by language).
 */
public final class MetadataUtils {

    private MetadataUtils() {
    }

    /**
     * @param metadata    the app's labels keyed by normalized language
     * @param packageName the app's package, the fallback
     * @return the label in the first of the user's languages that has one, else the package name
     */
    public static String resolveTitle(final Map<String, String> metadata, final String packageName) {
        final List<Locale> locales = new ArrayList<>();
        // From API 24 every locale in the user's list is tried in order; older versions offer only
        // the default locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final LocaleList all = LocaleList.getDefault();
            for (int i = 0; i < all.size(); i++) {
                locales.add(all.get(i));
            }
        } else {
            locales.add(Locale.getDefault());
        }
        if (metadata != null) {
            for (final Locale locale : locales) {
                // Keys must use the form LanguageCodes.getNormalizedLanguage produces. For
                // example, with locales [de-DE, en-US] and only an English label, the German
                // lookup misses and the English label is returned.
                final String label = metadata.get(LanguageCodes.getNormalizedLanguage(locale));
                if (label != null) {
                    return label;
                }
            }
        }
        return packageName;
    }
}
