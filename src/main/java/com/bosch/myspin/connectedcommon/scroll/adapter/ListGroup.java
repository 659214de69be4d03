/*
 * Wraps a single title string and writes it to a Parcel as that one string, so a group can be
 * passed in Intents and Bundles.
 */
package com.bosch.myspin.connectedcommon.scroll.adapter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A group of list entries (e.g. the contacts under one initial), shown as one entry of a grouped
 * list and passed on as a filter.
 */
public class ListGroup implements Parcelable {

    /**
     * Reads back the single string that writeToParcel writes; a field added to one side must be
     * added in the same order to the other.
     */
    public static final Creator<ListGroup> CREATOR = new Creator<ListGroup>() {
        @Override
        public ListGroup createFromParcel(Parcel in) {
            return new ListGroup(in.readString());
        }

        @Override
        public ListGroup[] newArray(int size) {
            return new ListGroup[size];
        }
    };

    private final String title;

    public ListGroup(String title) {
        this.title = title;
    }

    /**
     * Returns the title shown for the group.
     */
    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
    }
}
