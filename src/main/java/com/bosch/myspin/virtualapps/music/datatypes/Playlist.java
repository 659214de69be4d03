/*
 * Wraps a browse-tree item of a playlist; MusicItem supplies its id, title and subtitle unchanged.
 */
package com.bosch.myspin.virtualapps.music.datatypes;

import android.support.v4.media.MediaBrowserCompat;

/**
 * A playlist of the media store; its songs are the children of its media id.
 */
public class Playlist extends MusicItem {

    public Playlist(MediaBrowserCompat.MediaItem mediaItem) {
        super(mediaItem);
    }
}
