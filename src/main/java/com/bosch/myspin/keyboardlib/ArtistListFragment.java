/*
 * Artist list of the music menu: create stores the media id and the two flags in the arguments
 * with no item, the category id selects the artists list, and there is no start item. A click
 * replaces the shown list with the chosen artist's albums through the host.
 */
package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.virtualapps.music.datatypes.Artist;
import com.bosch.myspin.virtualapps.music.datatypes.MusicItem;

/**
 * List of all artists; picking one lists the artist's albums.
 */
public class ArtistListFragment extends MusicListFragment<Artist> {

    /**
     * @param mediaId           media id of the menu entry the list was opened from
     * @param isCurrentCategory true if the list belongs to the category that is playing
     * @param startPlayback     true to show the playback screen once the list is loaded
     */
    public static ArtistListFragment create(String mediaId, boolean isCurrentCategory, boolean startPlayback) {
        ArtistListFragment fragment = new ArtistListFragment();
        fragment.setArguments(createArguments(mediaId, null, isCurrentCategory, startPlayback));
        return fragment;
    }

    @Override
    protected String getCategory() {
        return "__artists__";
    }

    @Override
    protected MusicItem getStartItem() {
        return null;
    }

    @Override
    public void onItemClicked(Artist artist) {
        // The album list keeps the same media id and current-category flag, but passes false so it
        // does not open the playback screen.
        host.setDisplayAdapter(AlbumListFragment.create(getArguments().getString(ARG_MEDIA_ID), artist,
                isCurrentCategory(), false));
    }
}
