/*
 * Lists songs by giving the base scroll list a media id to browse: the fixed id "__songs__" for
 * all songs, or the media id of the given album or playlist. All three constructors pass
 * startMediaId on unchanged. Every media item the base list receives becomes a Song through
 * createEntry.
 */
package com.bosch.myspin.keyboardlib;

import android.app.Activity;
import android.support.v4.media.MediaBrowserCompat;

import com.bosch.myspin.connectedcommon.scroll.adapter.BaseScrollAdapter;
import com.bosch.myspin.virtualapps.music.datatypes.Album;
import com.bosch.myspin.virtualapps.music.datatypes.Playlist;
import com.bosch.myspin.virtualapps.music.datatypes.Song;

/**
 * List of songs: all songs, or the songs of an album or a playlist.
 */
public class TrackScrollList extends ScrollList<Song> {

    public TrackScrollList(Activity activity, MediaBrowserCompat mediaBrowser, String startMediaId,
                           BaseScrollAdapter<Song> adapter, ListCallback listCallback) {
        super(activity, mediaBrowser, "__songs__", startMediaId, adapter, listCallback);
    }

    public TrackScrollList(Activity activity, MediaBrowserCompat mediaBrowser, String startMediaId,
                           BaseScrollAdapter<Song> adapter, Album album, ListCallback listCallback) {
        // The album must not be null, since its media id is read before the base constructor runs.
        super(activity, mediaBrowser, album.getMediaId(), startMediaId, adapter, listCallback);
    }

    public TrackScrollList(Activity activity, MediaBrowserCompat mediaBrowser, String startMediaId,
                           BaseScrollAdapter<Song> adapter, Playlist playlist, ListCallback listCallback) {
        super(activity, mediaBrowser, playlist.getMediaId(), startMediaId, adapter, listCallback);
    }

    @Override
    protected Song createEntry(MediaBrowserCompat.MediaItem item) {
        return new Song(item);
    }
}
