/*
 * Scroll list that loads either all artists or the albums of one artist from the media browser.
 * Whether an artist is given decides two things: the parent media id passed to ScrollList, and the
 * type of entry created for each media item.
 */
package com.bosch.myspin.keyboardlib;

import android.app.Activity;
import android.support.v4.media.MediaBrowserCompat;

import com.bosch.myspin.connectedcommon.scroll.adapter.BaseScrollAdapter;
import com.bosch.myspin.virtualapps.music.datatypes.Album;
import com.bosch.myspin.virtualapps.music.datatypes.Artist;
import com.bosch.myspin.virtualapps.music.datatypes.MusicItem;

/**
 * List of all artists, or of the albums of one artist.
 */
public class ArtistScrollList extends ScrollList<MusicItem> {

    private final Artist artist;

    public ArtistScrollList(Activity activity, MediaBrowserCompat mediaBrowser, String startMediaId,
                            BaseScrollAdapter<MusicItem> adapter, ListCallback listCallback) {
        // Passing no artist makes this the list of all artists.
        this(activity, mediaBrowser, startMediaId, adapter, null, listCallback);
    }

    public ArtistScrollList(Activity activity, MediaBrowserCompat mediaBrowser, String startMediaId,
                            BaseScrollAdapter<MusicItem> adapter, Artist artist, ListCallback listCallback) {
        // With an artist, that artist's media id becomes the parent id; without one, the fixed
        // artists category id is used.
        super(activity, mediaBrowser, artist != null ? artist.getMediaId() : "__artists__", startMediaId, adapter,
                listCallback);
        this.artist = artist;
    }

    @Override
    protected MusicItem createEntry(MediaBrowserCompat.MediaItem item) {
        // Each loaded item becomes an Album when an artist is set and an Artist otherwise.
        return artist != null ? new Album(item) : new Artist(item);
    }
}
