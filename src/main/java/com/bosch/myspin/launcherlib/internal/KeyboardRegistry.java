package com.bosch.myspin.launcherlib.internal;

import android.content.Context;
import android.content.res.Configuration;

import com.bosch.myspin.keyboardlib.KeyboardProvider;
import com.bosch.myspin.launcherlib.KeyboardInfo;
import com.bosch.myspin.launcherlib.ResourceIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Class for managing a set of keyboard packages. At any given time a certain
 * subset of keyboards are allowed.
 */
class KeyboardRegistry {

    /**
     * Keyboard identifiers with the resource ids of their localized names.
     */
    private static final Map<String, Integer> KEYBOARD_NAME_IDS;
    static {
        // Every id delivered by KeyboardProvider needs an entry here, because getLocalizedName
        // unboxes the looked-up value and a missing id throws NullPointerException.
        KEYBOARD_NAME_IDS = new HashMap<String, Integer>();

        KEYBOARD_NAME_IDS.put("com.bosch.myspin.keyboard.en", ResourceIds.String.kbn_en);
        KEYBOARD_NAME_IDS.put("com.bosch.myspin.keyboard.de", ResourceIds.String.kbn_de);
        KEYBOARD_NAME_IDS.put("com.bosch.myspin.keyboard.es", ResourceIds.String.kbn_es);
        KEYBOARD_NAME_IDS.put("com.bosch.myspin.keyboard.fr", ResourceIds.String.kbn_fr);
        KEYBOARD_NAME_IDS.put("com.bosch.myspin.keyboard.nl", ResourceIds.String.kbn_nl);
        KEYBOARD_NAME_IDS.put("com.bosch.myspin.keyboard.pt", ResourceIds.String.kbn_pt);
        KEYBOARD_NAME_IDS.put("com.bosch.myspin.keyboard.ru", ResourceIds.String.kbn_ru);
        KEYBOARD_NAME_IDS.put("com.bosch.myspin.keyboard.ko", ResourceIds.String.kbn_ko);
        KEYBOARD_NAME_IDS.put("com.bosch.myspin.keyboard.ar", ResourceIds.String.kbn_ar);
        KEYBOARD_NAME_IDS.put("com.bosch.myspin.keyboard.ja", ResourceIds.String.kbn_ja);
        KEYBOARD_NAME_IDS.put("com.bosch.myspin.keyboard.pinyin", ResourceIds.String.kbn_pinyin);
    }

    private static List<KeyboardInfo> cachedKeyboards;

    /**
     * Return a list of all the keyboards available to the launcher.
     *
     * @param context The {@link Context}
     * @return List of all available keyboards
     */
    static synchronized List<KeyboardInfo> getKeyboards(final Context context) {
        // Built once per process from the first caller's context, so the localized names are fixed
        // at that moment and later contexts are ignored.
        if (cachedKeyboards == null) {
            cachedKeyboards = new ArrayList<KeyboardInfo>();

            for (KeyboardProvider.Keyboard keyboard : KeyboardProvider.getKeyboards()) {
                cachedKeyboards.add(new KeyboardEntry(keyboard, context));
            }
        }

        // Callers get a copy, so getAllowedKeyboards can remove entries without shrinking the
        // cache.
        return new ArrayList<KeyboardInfo>(cachedKeyboards);
    }

    /**
     * Return the available keyboards whose ids are among the preferred
     * keyboard ids.
     *
     * @param context The {@link Context}
     * @return List of the allowed keyboards
     */
    static synchronized List<KeyboardInfo> getAllowedKeyboards(final Context context) {
        List<KeyboardInfo> keyboards = getKeyboards(context);
        List<String> allowedKeyboards = getPreferredKeyboardIds(context);

        // Keeps the provider's order; preferred ids with no available keyboard are dropped.
        Iterator<KeyboardInfo> it = keyboards.iterator();
        while (it.hasNext()) {
            if (!allowedKeyboards.contains(it.next().getKey())) {
                it.remove();
            }
        }

        return keyboards;
    }

    /**
     * Set the currently allowed keyboards using a set of {@link KeyboardInfo}
     * objects. An {@link IllegalArgumentException} is thrown if one of them was
     * not created by this registry. The return value indicates whether the
     * stored set of keyboard ids actually changed.
     */
    static synchronized boolean setPreferredKeyboards(final Context context, final Set<KeyboardInfo> keys) {
        Set<String> newIds = new HashSet<String>();

        // All entries are checked before anything is stored, so one foreign implementation throws
        // and leaves the stored ids untouched.
        for (KeyboardInfo sb : keys) {
            if (sb instanceof KeyboardEntry) {
                newIds.add(sb.getKey());
            } else {
                throw new IllegalArgumentException("Not a valid KeyboardInfo");
            }
        }
        // The old ids must be read before the write below to report a change; the comparison
        // ignores order. An empty set is stored as is and later read back as the default keyboard.
        Set<String> oldIds = LauncherPreferences.getInstance(context).getPreferredKeyboards();

        LauncherPreferences.getInstance(context).setPreferredKeyboards(newIds);

        return !oldIds.equals(newIds);
    }

    /**
     * Return the keyboards that are not allowed.
     *
     * @param context The {@link Context}
     * @return List of the available keyboards that are not allowed
     */
    static synchronized List<KeyboardInfo> getUnselectedKeyboards(final Context context) {
        List<KeyboardInfo> keyboards = getKeyboards(context);
        keyboards.removeAll(getAllowedKeyboards(context));
        return keyboards;
    }

    /**
     * Retrieve the list of currently selected keyboard keys. This list is
     * guaranteed to be non-empty: if nothing is selected, it contains the
     * default key.
     */
    static synchronized ArrayList<String> getPreferredKeyboardIds(final Context context) {
        final ArrayList<String> keys =
                new ArrayList<String>(LauncherPreferences.getInstance(context).getPreferredKeyboards());

        // Guarantees at least one id, so the service bundle never carries an empty keyboard list.
        if (keys.size() == 0) {
            keys.add(getDefaultKeyboardId());
        }

        return keys;
    }

    private static String getDefaultKeyboardId() {
        return "com.bosch.myspin.keyboard.en";
    }

    /**
     * Internal class for a single {@link KeyboardInfo} entry.
     */
    private static class KeyboardEntry implements KeyboardInfo {

        private KeyboardProvider.Keyboard keyboard;
        private Map<String, String> localizedNames;

        private KeyboardEntry(final KeyboardProvider.Keyboard keyboard, final Context context) {
            this.keyboard = keyboard;
            loadLocalizedNames(context);
        }

        private void loadLocalizedNames(final Context context) {
            localizedNames = new HashMap<String, String>();

            // String resource that contains apk delivered languages.
            String languages = context.getString(ResourceIds.String.MYSPINKEYBOARD_LANGUAGES);
            // Entries use the resource qualifier form, e.g. "de" or "pt-rBR"; English is always
            // added, and a duplicate "en" just overwrites the same value.
            List<String> lang_array = new ArrayList<String>(Arrays.asList(languages.split(",")));
            lang_array.add(Locale.ENGLISH.getLanguage());
            String[] language_array = new String[lang_array.size()];
            lang_array.toArray(language_array);

            for (String language : language_array) {
                Locale loc = parseLocale(language);
                localizedNames.put(language, getLocalizedName(context, loc));
            }
        }

        private static Locale parseLocale(String value) {
            // "pt-rBR" gives language "pt" and country "BR"; "de" gives country "".
            String[] parts = value.split("-r");
            String language = parts[0];
            String country  = parts.length > 1 ? parts[1] : "";;
            return new Locale(language, country);
        }

        private String getLocalizedName(final Context context, final Locale locale) {
            // The configuration is copied so setting the locale leaves the context's own
            // configuration untouched.
            Configuration conf = new Configuration(context.getResources().getConfiguration());
            conf.setLocale(locale);
            return context.createConfigurationContext(conf).getResources().getString(
                    KEYBOARD_NAME_IDS.get(keyboard.getId()));
        }

        @Override
        public String getKey() {
            return this.keyboard.getId();
        }

        @Override
        public String getLocalizedName(final Locale locale) {
            // A null locale falls back to the default. The "lang-rCOUNTRY" key is tried first and
            // then the bare language; a language not listed in the resource returns null.
            Locale lookupLang = (locale != null) ? locale : Locale.getDefault();
            if (lookupLang != null) {
                String lang = lookupLang.getLanguage();
                String country = lookupLang.getCountry();
                if (country != null && !country.isEmpty()) {
                    String key = lang + "-r" + country;
                    if (localizedNames.containsKey(key)) {
                        return localizedNames.get(key);
                    }
                }
                return localizedNames.get(lang);
            }
            return null;
        }

        @Override
        public boolean isInstalled() {
            // Only the English and German keyboards count as preinstalled.
            return getKey().equals("com.bosch.myspin.keyboard.en")
                    || getKey().equals("com.bosch.myspin.keyboard.de");
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof KeyboardEntry)) {
                return false;
            }

            KeyboardEntry that = (KeyboardEntry) o;

            // Equality needs both the localized names and the keyboard to match; hashCode uses
            // only the keyboard, which stays consistent because equal entries share equal
            // keyboards.
            if (localizedNames != null ? !localizedNames.equals(that.localizedNames)
                    : that.localizedNames != null) {
                return false;
            }
            if (this.keyboard == null && that.keyboard == null) {
                return true;
            } else if (this.keyboard == null || that.keyboard == null) {
                return false;
            }
            return this.keyboard.equals(that.keyboard);

        }

        @Override
        public int hashCode() {
            return keyboard != null ? keyboard.hashCode() : 0;
        }
    }
}
