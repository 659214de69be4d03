/*
 * Wraps a browse-tree item of an artist; all behaviour comes from MusicItem, and only the type
 * differs.
 */
package com.bosch.myspin.virtualapps.music.datatypes;

import android.support.v4.media.MediaBrowserCompat;

/**
 * An artist; the albums of the artist are the children of its media id.
 */
public class Artist extends MusicItem {

    public Artist(MediaBrowserCompat.MediaItem mediaItem) {
        super(mediaItem);
    }
}
