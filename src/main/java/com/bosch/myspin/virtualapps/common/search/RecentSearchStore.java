package com.bosch.myspin.virtualapps.common.search;

import android.content.Context;
import android.util.Log;

import com.bosch.myspin.keyboardlib.CellCoordinates;
import com.bosch.myspin.keyboardlib.ProfileStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Helper class which introduces some methods to easily write/read {@link ArrayList<SearchEntry>}
 * into/from the preferences.
 */
public class RecentSearchStore {

  private static final String TAG = "MySpin:RecentSearch";

  /**
   * Loads the recently searched {@link SearchEntry}s from the preferences and puts them into the
   * proper positions given within {@link SearchEntry#serialize(int)} .
   * (items which could not be restored are null!).
   *
   * @param context The Android application context in which the preferences are used
   * @param prefTag The preference key
   * @return A {@link ArrayList<SearchEntry>} with prefilled SearchEntries
   */
  public static ArrayList<SearchEntry> loadRecentSearches(Context context, String prefTag) {
    Set<String> set = ProfileStore.getInstance(context).getStringSet(prefTag);
    // The stored indexes must lie between 0 and the set size minus one; slots whose entry failed
    // to parse stay null.
    SearchEntry[] entries = new SearchEntry[set.size()];
    for (String value : set) {
      try {
        CellCoordinates<Integer, SearchEntry> entry = SearchEntry.parseEntry(value);
        // Each entry goes back to the position it was saved at, so the set's iteration order does
        // not matter.
        entries[entry.first] = entry.second;
      } catch (IllegalArgumentException e) {
        Log.w(TAG, "Recent Search entry could not be restored: " + e.getMessage());
      }
    }
    return new ArrayList<>(Arrays.asList(entries));
  }

  /**
   * Saves an {@link ArrayList<SearchEntry>} into the preferences of the given context.
   * Always used to persist recently used {@link SearchEntry}s.
   *
   * @param context     The Android application context in which the preferences are used
   * @param prefTag     The preference key
   * @param searchItems The search items
   */
  public static void saveRecentSearches(Context context, String prefTag, ArrayList<SearchEntry> searchItems) {
    Set<String> searchItemStringSet = new HashSet<>();
    for (int i = 0; i < searchItems.size(); i++) {
      // The list position is stored with each entry, which keeps equal texts at different
      // positions distinct in the set and lets loading restore the order.
      searchItemStringSet.add(searchItems.get(i).serialize(i));
    }
    ProfileStore.getInstance(context).putStringSet(prefTag, searchItemStringSet);
  }
}
