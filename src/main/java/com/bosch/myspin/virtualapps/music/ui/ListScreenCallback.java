package com.bosch.myspin.virtualapps.music.ui;

import com.bosch.myspin.connectedcommon.scroll.adapter.DataType;
import com.bosch.myspin.keyboardlib.ScrollConfig;
import com.bosch.myspin.keyboardlib.ScrollList;
import com.bosch.myspin.virtualapps.music.datatypes.MediaItem;

/**
 * Callback for list screens.
 */
public interface ListScreenCallback extends MusicAppActionCallback {

    /**
     * Create a proper scroll list for the provided content.
     *
     * @param emptyText text to display when the list is empty
     * @param emptyButtonText text for the button to display when the list is empty
     * @param modeItem Empty base item to use for the mode
     * @param dataType datatype to be shown by the list
     * @param <T> Datatype of the list
     * @return ScrollList with media items of the given datatype
     * @see DataType
     */
    <T extends MediaItem> ScrollList<T> createScrollList(String emptyText, String emptyButtonText, MediaItem modeItem, DataType<T> dataType, ScrollConfig config);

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
