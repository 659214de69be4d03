/*
 * Turns a media category id into a localized title and an icon drawable, using the static
 * `categoryIcons` map of resource ids for the icons. Both lookups match on the id's prefix, so an
 * id such as "__albums__42" resolves like "__albums__". Ids starting with any other prefix,
 * including now playing and folder, get an empty title and a null icon.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

/**
 * Static util class to return the titles of the media player categories and their corresponding icons.
 */
public class MediaCategoryIcons {

    /**
     * Static map with default icon for certain category Ids.
     */
    public static final Map<String, Integer> categoryIcons;

    static {
        // Filled once when the class loads; `getCategoryIcon` reads its resource ids from here by
        // the bare category key.
        categoryIcons = new HashMap<>();
        categoryIcons.put("__now_playing__", AppResources.DrawableIds.media_now_playing);
        categoryIcons.put("__songs__", AppResources.DrawableIds.media_songs);
        categoryIcons.put("__artists__", AppResources.DrawableIds.media_artists);
        categoryIcons.put("__albums__", AppResources.DrawableIds.media_albums);
        categoryIcons.put("__playlists__", AppResources.DrawableIds.media_playlists);
        categoryIcons.put("__folder__", AppResources.DrawableIds.media_folder);
    }

    public static String getCategoryTitle(Context context, String category) {
        String title;
        // Only the prefix counts, so "__playlists__rock" yields the playlists title; a null
        // category throws a `NullPointerException` here.
        if (category.startsWith("__songs__")) {
            title = context.getResources().getString(AppResources.StringIds.media_category_songs);
        } else if (category.startsWith("__albums__")) {
            title = context.getResources().getString(AppResources.StringIds.media_category_albums);
        } else if (category.startsWith("__artists__")) {
            title = context.getResources().getString(AppResources.StringIds.media_category_artists);
        } else if (category.startsWith("__playlists__")) {
            title = context.getResources().getString(AppResources.StringIds.media_category_playlists);
        } else {
            // The fallback is an empty string rather than null, so callers can show it directly.
            title = "";
        }

        return title;
    }

    public static Drawable getCategoryIcon(Context context, String category) {
        Drawable d;
        if (category.startsWith("__songs__")) {
            // The map is queried with the bare key, not the full category, so suffixed ids still
            // find their drawable.
            d = ContextCompat.getDrawable(context,
                    categoryIcons.get("__songs__"));

        } else if (category.startsWith("__albums__")) {
            d = ContextCompat.getDrawable(context,
                    categoryIcons.get("__albums__"));
        } else if (category.startsWith("__artists__")) {
            d = ContextCompat.getDrawable(context,
                    categoryIcons.get("__artists__"));
        } else if (category.startsWith("__playlists__")) {
            d = ContextCompat.getDrawable(context,
                    categoryIcons.get("__playlists__"));

        } else {
            // Callers must handle a null icon for unmatched categories.
            d = null;
        }

        return d;
    }


}
