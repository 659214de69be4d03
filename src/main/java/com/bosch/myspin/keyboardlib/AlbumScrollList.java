/*
 * Scrolling list over the "__albums__" category of the media browser, which wraps each media item
 * it loads in an Album entry.
 */
package com.bosch.myspin.keyboardlib;

import android.app.Activity;
import android.support.v4.media.MediaBrowserCompat;

import com.bosch.myspin.connectedcommon.scroll.adapter.BaseScrollAdapter;
import com.bosch.myspin.virtualapps.music.datatypes.Album;

/**
 * List of all albums.
 */
public class AlbumScrollList extends ScrollList<Album> {

    public AlbumScrollList(Activity activity, MediaBrowserCompat mediaBrowser, String startMediaId,
                           BaseScrollAdapter<Album> adapter, ListCallback listCallback) {
        super(activity, mediaBrowser, "__albums__", startMediaId, adapter, listCallback);
    }

    /**
     * Called for each loaded media item to build the list entry.
     */
    @Override
    protected Album createEntry(MediaBrowserCompat.MediaItem item) {
        return new Album(item);
    }
}
