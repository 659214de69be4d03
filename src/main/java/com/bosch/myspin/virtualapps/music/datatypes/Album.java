/*
 * Wraps a browse-tree item of an album; it adds nothing to MusicItem except its type.
 */
package com.bosch.myspin.virtualapps.music.datatypes;

import android.support.v4.media.MediaBrowserCompat;

/**
 * An album; its songs are the children of its media id.
 */
public class Album extends MusicItem {

    public Album(MediaBrowserCompat.MediaItem mediaItem) {
        super(mediaItem);
    }
}
