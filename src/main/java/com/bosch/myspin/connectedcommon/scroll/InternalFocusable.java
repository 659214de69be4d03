/*
 * Pairs a getter and a setter for one long id that names the focused part inside a list item.
 */
package com.bosch.myspin.connectedcommon.scroll;

/**
 * A list item with focusable parts of its own; its inner focus is kept by id while the list
 * recycles the item.
 */
public interface InternalFocusable {

    long getInternalFocusId();

    void setInternalFocusId(long internalFocusId);
}
