/*
 * The playlists list of the music pages. create stores the opening options in the fragment
 * arguments, the overrides name the "__playlists__" category with no start item, and a click hands
 * the host a song list for the chosen playlist.
 */
package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.virtualapps.music.datatypes.MusicItem;
import com.bosch.myspin.virtualapps.music.datatypes.Playlist;

/**
 * List of all playlists; picking one lists its songs.
 */
public class PlaylistListFragment extends MusicListFragment<Playlist> {

    /**
     * @param mediaId           media id of the menu entry the list was opened from
     * @param isCurrentCategory true if the list belongs to the category that is playing
     * @param startPlayback     true to show the playback screen once the list is loaded
     */
    public static PlaylistListFragment create(String mediaId, boolean isCurrentCategory, boolean startPlayback) {
        PlaylistListFragment fragment = new PlaylistListFragment();
        // The options go into the arguments, not into fields, so they are still there when the
        // fragment is created again from its saved arguments.
        fragment.setArguments(createArguments(mediaId, null, isCurrentCategory, startPlayback));
        return fragment;
    }

    @Override
    protected String getCategory() {
        // Same category key that PlaylistScrollList browses.
        return "__playlists__";
    }

    @Override
    protected MusicItem getStartItem() {
        // No start item, so the list has no entry to begin from.
        return null;
    }

    @Override
    public void onItemClicked(Playlist playlist) {
        // The song list gets the media id this list was opened with and the chosen playlist, keeps
        // isCurrentCategory, and always asks not to start playback.
        host.setDisplayAdapter(SongListFragment.create(getArguments().getString(ARG_MEDIA_ID), null, playlist,
                isCurrentCategory(), false));
    }
}
