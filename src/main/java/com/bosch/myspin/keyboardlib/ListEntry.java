package com.bosch.myspin.keyboardlib;

/**
 * Entry of a simple list: a media id, a title and a subtitle.
 */
public interface ListEntry {

    /**
     * @return the media id of the entry.
     */
    String getMediaId();

    /**
     * @return the title shown for the entry.
     */
    String getTitle();

    /**
     * @return the subtitle shown below the title, may be empty.
     */
    String getSubtitle();
}
