package com.bosch.myspin.virtualapps.music.ui;

import com.bosch.myspin.connectedcommon.scroll.adapter.DataType;
import com.bosch.myspin.keyboardlib.ListEntry;
import com.bosch.myspin.keyboardlib.ScrollAdapter;
import com.bosch.myspin.keyboardlib.ScrollConfig;
import com.bosch.myspin.keyboardlib.SimpleListAdapter;
import com.bosch.myspin.virtualapps.music.datatypes.MediaItem;

/**
 * Callback for search screens.
 */
public interface SearchScreenCallback extends MusicAppActionCallback {

    /**
     * Sets the title.
     * @param title the title to set
     */
    void setTitle(String title);

    /**
     * Clears the current selection.
     */
    void clearSelection();

    /**
     * Create a proper scroll adapter for the provided content.
     *
     * @param emptyText text to display when the list is empty
     * @param emptyButtonText text for the button to display when the list is empty
     * @param modeItem Empty base item to use for the mode
     * @param dataType datatype to be shown by the list
     * @param <T> Datatype of the list
     * @return ScrollAdapter with media items of the given datatype
     * @see DataType
     */
    <T extends MediaItem> ScrollAdapter<T> createScrollAdapter(String emptyText, String emptyButtonText, MediaItem modeItem, DataType<T> dataType, ScrollConfig config);

    /**
     * Create a proper list adapter for the provided content.
     *
     * @param dataType datatype to be shown by the list
     * @return List adapter with the given datatype
     * @see DataType
     */
    SimpleListAdapter createListAdapter(DataType<ListEntry> dataType);

}
