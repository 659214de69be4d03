package com.bosch.myspin.virtualapps.music.ui;

/**
 * Listener of the music screen for changes of the playing media.
 */
public interface MetadataListener {

    /**
     * Called when another media item plays.
     *
     * @param mediaId media id of the playing item, null when nothing plays
     * @param isNewQueue true if the item belongs to a new queue
     */
    void onCurrentMediaChanged(String mediaId, boolean isNewQueue);
}
