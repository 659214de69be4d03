/*
 * A ScrollList over the "__playlists__" category of a MediaBrowserCompat, turning every browsed
 * MediaItem into a Playlist through createEntry for the adapter.
 */
package com.bosch.myspin.keyboardlib;

import android.app.Activity;
import android.support.v4.media.MediaBrowserCompat;

import com.bosch.myspin.connectedcommon.scroll.adapter.BaseScrollAdapter;
import com.bosch.myspin.virtualapps.music.datatypes.Playlist;

/**
 * List of all playlists.
 */
public class PlaylistScrollList extends ScrollList<Playlist> {

    public PlaylistScrollList(Activity activity, MediaBrowserCompat mediaBrowser, String startMediaId,
                              BaseScrollAdapter<Playlist> adapter, ListCallback listCallback) {
        super(activity, mediaBrowser, "__playlists__", startMediaId, adapter, listCallback);
    }

    @Override
    protected Playlist createEntry(MediaBrowserCompat.MediaItem item) {
        // Called for each browsed item; each one becomes a new Playlist entry.
        return new Playlist(item);
    }
}
