/*
 * Wraps a playable browse-tree item; MusicItem supplies everything, and the class only marks the
 * kind.
 */
package com.bosch.myspin.virtualapps.music.datatypes;

import android.support.v4.media.MediaBrowserCompat;

/**
 * A playable song; its media id names the song and the queue it is played in.
 */
public class Song extends MusicItem {

    public Song(MediaBrowserCompat.MediaItem mediaItem) {
        super(mediaItem);
    }
}
