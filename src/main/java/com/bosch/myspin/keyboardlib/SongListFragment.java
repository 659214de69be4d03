/*
 * Builds a song list page for MusicListFragment. The album's media item goes in through the shared
 * arguments and the playlist's media item under its own key. When the page starts, a playlist
 * takes precedence over an album as the item whose songs are listed. With neither, the start item
 * is null. A picked song goes to the host for playback.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;

import com.bosch.myspin.virtualapps.music.datatypes.Album;
import com.bosch.myspin.virtualapps.music.datatypes.MusicItem;
import com.bosch.myspin.virtualapps.music.datatypes.Playlist;
import com.bosch.myspin.virtualapps.music.datatypes.Song;

/**
 * List of songs (all songs, or those of an album or a playlist); picking one plays it.
 */
public class SongListFragment extends MusicListFragment<Song> {

    private static final String ARG_PLAYLIST = "playlist";

    /**
     * @param mediaId           media id of the menu entry the list was opened from
     * @param album             album whose songs are listed, or null
     * @param playlist          playlist whose songs are listed, or null
     * @param isCurrentCategory true if the list belongs to the category that is playing
     * @param startPlayback     true to show the playback screen once the list is loaded
     */
    public static SongListFragment create(String mediaId, Album album, Playlist playlist, boolean isCurrentCategory,
                                          boolean startPlayback) {
        // The album, when given, becomes the start media item of the shared arguments; a null
        // album leaves it null.
        Bundle arguments = createArguments(mediaId, album != null ? album.getMediaItem() : null, isCurrentCategory,
                startPlayback);
        // A null playlist is stored as null, so getStartItem falls back to the album.
        arguments.putParcelable(ARG_PLAYLIST, playlist != null ? playlist.getMediaItem() : null);
        SongListFragment fragment = new SongListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected String getCategory() {
        // Category key of the song list, returned for MusicListFragment to use.
        return "__songs__";
    }

    @Override
    protected MusicItem getStartItem() {
        MediaBrowserCompat.MediaItem playlist = getArguments().getParcelable(ARG_PLAYLIST);
        // Example: if both an album and a playlist were passed, the playlist is listed.
        if (playlist != null) {
            return new Playlist(playlist);
        }
        // Neither given gives null.
        return getStartMediaItem() != null ? new Album(getStartMediaItem()) : null;
    }

    @Override
    public void onItemClicked(Song song) {
        // Picking a song only forwards it; the list keeps no playback state of its own.
        host.playSong(song, false);
    }
}
