/*
 * Adapts one MediaBrowserCompat item to the ListEntry interface that the lists use. The media id
 * comes straight from the item, while the title and subtitle are read from its description and
 * turned into strings. Subclasses only pass their item up, so everything the kinds share lives
 * here.
 */
package com.bosch.myspin.virtualapps.music.datatypes;

import android.support.v4.media.MediaBrowserCompat;

import com.bosch.myspin.keyboardlib.ListEntry;

/**
 * Base of the entries of the music lists: one child of the music service's browse tree.
 */
public abstract class MusicItem implements ListEntry {

    private final MediaBrowserCompat.MediaItem mediaItem;

    protected MusicItem(MediaBrowserCompat.MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    /**
     * @return the item of the browse tree this entry shows.
     */
    public MediaBrowserCompat.MediaItem getMediaItem() {
        return mediaItem;
    }

    @Override
    public String getMediaId() {
        return mediaItem.getMediaId();
    }

    @Override
    public String getTitle() {
        // A missing title or subtitle becomes the empty string, so an entry never hands null text
        // to a list.
        CharSequence title = mediaItem.getDescription().getTitle();
        return title != null ? title.toString() : "";
    }

    @Override
    public String getSubtitle() {
        CharSequence subtitle = mediaItem.getDescription().getSubtitle();
        return subtitle != null ? subtitle.toString() : "";
    }
}
