package com.bosch.myspin.virtualapps.music.ui;

import com.bosch.myspin.connectedcommon.scroll.adapter.BaseScrollAdapter;
import com.bosch.myspin.keyboardlib.ListCallback;
import com.bosch.myspin.keyboardlib.ScrollList;
import com.bosch.myspin.virtualapps.music.datatypes.MusicItem;

/**
 * Callback for list screens.
 */
public interface ListScreenCallback extends MusicAppActionCallback {

    /**
     * Create a proper scroll list for the provided content.
     *
     * @param category category of the list (__songs__, __albums__, __artists__ or __playlists__)
     * @param startMediaId media id of the entry the list starts at, may be null
     * @param startItem item whose children are listed, null for the whole category
     * @param adapter adapter that shows the entries
     * @param listener told when the entries were loaded
     * @param <T> Datatype of the list
     * @return ScrollList with media items of the given datatype, null for an unknown category
     */
    <T extends MusicItem> ScrollList<T> createScrollList(String category, String startMediaId, MusicItem startItem,
                                                         BaseScrollAdapter<T> adapter, ListCallback listener);

   /**
     * Sets the selected tab.
     * @param tab index of the selected tab
     */
    void setTab(int tab);

    /**
     * Sets whether loading is in progress.
     * @param isLoading boolean indicating if loading is in progress
     */
    void setLoading(boolean isLoading);

    /**
     * Getter for the scrollList selection mode.
     * @return boolean which indicates if the application is in selection mode.
     */
    boolean isSelectionMode();

}
