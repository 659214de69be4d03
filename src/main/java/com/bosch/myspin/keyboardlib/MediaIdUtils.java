package com.bosch.myspin.keyboardlib;

/**
 * Utility class for media Ids.
 */
public class MediaIdUtils {

    /**
     * Checks if a media Id contains the given category. Albums only match if the media Id
     * does not contain the artists category.
     *
     * @param mediaIdA The media Id.
     * @param mediaIdB The category.
     * @return True, if the media Id matches the category.
     */
    public static boolean matchesMediaCategory(String mediaIdA, String mediaIdB) {
        // mediaIdB must not be null. Example: "x@__artists__/__albums__" does not match
        // "__albums__" because it also contains "__artists__". Category strings other than the
        // four never match.
        return mediaIdA != null && mediaIdA.contains(mediaIdB) &&
                (
                    mediaIdB.equals("__playlists__") ||
                    mediaIdB.equals("__songs__") ||
                    mediaIdB.equals("__artists__") ||
                    (mediaIdB.equals("__albums__") && !mediaIdA.contains("__artists__"))
                );
    }

    /**
     * Extracts the media category from a media Id.
     *
     * @param mediaId the media Id to extract the category.
     * @return Returns the category part of the Id, or null if it has no known category.
     */
    public static String extractCategory(String mediaId) {
        String category = null;

        // Playlists are checked before albums. The +1 drops the '@', e.g. "root@__albums__/a"
        // gives "__albums__/a". Ids holding a category without '@' yield "__songs__" or the whole
        // id.
        if (mediaId.contains("@__playlists__")) {
            category = mediaId.substring(mediaId.indexOf("@__playlists__") + 1, mediaId.length());
        } else if (mediaId.contains("@__albums__")) {
            category = mediaId.substring(mediaId.indexOf("@__albums__") + 1, mediaId.length());
        } else if (mediaId.contains("__songs__")) {
            category = "__songs__";
        } else if (mediaId.contains("__albums__") || mediaId.contains("__playlists__")) {
            category = mediaId;
        }
        return category;
    }

    /**
     * Extracts the artists part of a media Id, if possible.
     *
     * @param mediaId the media Id to extract the path.
     * @return The part starting at the artists category, or null.
     */
    public static String extractArtistPath(String mediaId) {
        if (mediaId.contains("@__artists__")) {
            // The +1 drops the '@', e.g. "root@__artists__/b" gives "__artists__/b".
            return mediaId.substring(mediaId.indexOf("@__artists__") + 1, mediaId.length());
        } else {
            return null;
        }
    }

    /**
     * Extracts the parent part of a media Id, if possible.
     *
     * @param mediaId the media Id to extract the path.
     * @return The part before the playlists, albums or songs category, or null.
     */
    public static String extractParentPath(String mediaId) {
        // Returns the text before the '@', e.g. "root@__songs__" gives "root". Playlists win over
        // albums, and albums over songs.
        if (mediaId.contains("@__playlists__")) {
            return mediaId.substring(0, mediaId.indexOf("@__playlists__"));
        } else if (mediaId.contains("@__albums__")) {
            return mediaId.substring(0, mediaId.indexOf("@__albums__"));
        } else if (mediaId.contains("@__songs__")) {
            return mediaId.substring(0, mediaId.indexOf("@__songs__"));
        } else {
            return null;
        }
    }
}
