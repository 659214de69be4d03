package com.bosch.myspin.virtualapps.music.ui;

import com.bosch.myspin.keyboardlib.BaseFragment;
import com.bosch.myspin.virtualapps.music.datatypes.Song;

/**
 * Common callback to the Activity for the music fragments.
 */
public interface MusicAppActionCallback {

    /**
     * Sets the display adapter for the given fragment.
     *
     * @param fragment the {@link BaseFragment} of which the display adapter has to be set
     */
    void setDisplayAdapter(BaseFragment fragment);

    /**
     * Notifies the main activity that a song is to be played.
     *
     * @param song element which contains info about the song to play.
     * @param isSongListClear flag passed along with the song.
     */
    void playSong(Song song, boolean isSongListClear);

    /**
     * Adds a listener.
     *
     * @param listener the {@link MetadataListener} to add
     */
    void registerListener(MetadataListener listener);

    /**
     * Removes the specified listener.
     *
     * @param listener the {@link MetadataListener} which will be removed
     */
    void unregisterListener(MetadataListener listener);

    /**
     * Receives the category which is currently running.
     *
     * @return String that is the current category
     */
    String getCurrentCategory();

    /**
     * Signals that the user wants to go back on the navigation stack.
     */
    void goBack();

    /**
     * Triggers that new audio content is available.
     */
    void refreshData();

    /**
     * Notifies the main activity that a playlist should be shown.
     */
    void showPlaylist();

    /**
     * @return boolean which indicates if the playlist is shown.
     */
    boolean isPlaylistShown();

    /**
     * @return boolean which indicates if the playback screen is shown.
     */
    boolean isNowPlayingShown();

    /**
     * Notifies the main activity that the session has no media to show any more.
     */
    void onMetadataCleared();

}
