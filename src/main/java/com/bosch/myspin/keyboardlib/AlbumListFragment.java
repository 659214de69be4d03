/*
 * Lists albums, either all of them or those of one artist passed as the start item. Tapping an
 * album replaces this list with a song list for that album. The artist travels in the fragment
 * arguments, and getCategory and getStartItem rebuild it from there.
 */
package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.virtualapps.music.datatypes.Album;
import com.bosch.myspin.virtualapps.music.datatypes.Artist;
import com.bosch.myspin.virtualapps.music.datatypes.MusicItem;

/**
 * List of albums (all albums, or those of an artist); picking one lists its songs.
 */
public class AlbumListFragment extends MusicListFragment<Album> {

    /**
     * @param mediaId           media id of the menu entry the list was opened from
     * @param artist            artist whose albums are listed, or null
     * @param isCurrentCategory true if the list belongs to the category that is playing
     * @param startPlayback     true to show the playback screen once the list is loaded
     */
    public static AlbumListFragment create(String mediaId, Artist artist, boolean isCurrentCategory,
                                           boolean startPlayback) {
        AlbumListFragment fragment = new AlbumListFragment();
        // Only the artist's media item is stored in the arguments; getStartItem wraps it into an
        // Artist again.
        fragment.setArguments(createArguments(mediaId, artist != null ? artist.getMediaItem() : null,
                isCurrentCategory, startPlayback));
        return fragment;
    }

    @Override
    protected String getCategory() {
        // The albums of an artist are listed in the artists category.
        return getStartMediaItem() != null ? "__artists__" : "__albums__";
    }

    @Override
    protected MusicItem getStartItem() {
        // With no artist in the arguments there is no start item, and all albums are listed.
        return getStartMediaItem() != null ? new Artist(getStartMediaItem()) : null;
    }

    @Override
    public void onItemClicked(Album album) {
        // The song list keeps the media id of the entry this list was opened from and the
        // playing-category flag. It does not start playback on its own.
        host.setDisplayAdapter(SongListFragment.create(getArguments().getString(ARG_MEDIA_ID), album, null,
                isCurrentCategory(), false));
    }
}
