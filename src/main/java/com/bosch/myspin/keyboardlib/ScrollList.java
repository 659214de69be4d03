/*
 * Loads one level of the music browse tree into an adapter. It subscribes the MediaBrowserCompat
 * to the children of parentId. Each delivery of children passes through showChildren, which builds
 * entries with the subclass's createEntry, finds the position of startMediaId, fills the adapter
 * and calls the ListCallback with that position. The subscribed flag is shared by pause, resume
 * and showChildren. It stops duplicate subscriptions and drops deliveries that arrive after pause.
 * The constructor already subscribes, so a subclass does not need to call resume first.
 */
package com.bosch.myspin.keyboardlib;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;

import com.bosch.myspin.connectedcommon.scroll.adapter.BaseScrollAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Content of a music list: the children of one media id of the music service's browse tree. It
 * subscribes to them, fills the adapter with the loaded entries and tells the callback.
 *
 * @param <T> type of the entries
 */
public abstract class ScrollList<T extends ListEntry> {

    private final Activity activity;
    private final MediaBrowserCompat mediaBrowser;
    private final String parentId;
    private final String startMediaId;
    private final BaseScrollAdapter<T> adapter;
    private final ListCallback listCallback;
    /**
     * True between a successful subscribe and the matching unsubscribe, so that repeated pause or
     * resume calls do nothing.
     */
    private boolean subscribed;

    /**
     * Both onChildrenLoaded variants feed showChildren; the options bundle is ignored.
     */
    private final MediaBrowserCompat.SubscriptionCallback subscriptionCallback =
            new MediaBrowserCompat.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                    showChildren(children);
                }

                @Override
                public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children,
                                             Bundle options) {
                    showChildren(children);
                }
            };

    /**
     * @param activity     the activity showing the list
     * @param mediaBrowser the connected browser of the music service
     * @param parentId     media id whose children are listed
     * @param startMediaId media id of the entry the list starts at, may be null
     * @param adapter      adapter that shows the entries
     * @param listCallback told when the entries were loaded
     */
    protected ScrollList(Activity activity, MediaBrowserCompat mediaBrowser, String parentId, String startMediaId,
                         BaseScrollAdapter<T> adapter, ListCallback listCallback) {
        this.activity = activity;
        this.mediaBrowser = mediaBrowser;
        this.parentId = parentId;
        this.startMediaId = startMediaId;
        this.adapter = adapter;
        this.listCallback = listCallback;
        // Subscribes at once only if the browser is already connected. Otherwise the list stays
        // empty until resume is called again later.
        resume();
    }

    /**
     * Creates the entry for one child of the parent media id.
     */
    protected abstract T createEntry(MediaBrowserCompat.MediaItem item);

    /**
     * @return the media id whose children are listed.
     */
    public String getParentId() {
        return parentId;
    }

    /**
     * Stops following changes of the entries.
     */
    public void pause() {
        if (subscribed) {
            mediaBrowser.unsubscribe(parentId, subscriptionCallback);
            subscribed = false;
        }
    }

    /**
     * Loads the entries again and follows their changes.
     */
    public void resume() {
        // No subscription is made while the browser is disconnected, and subscribed stays false so
        // a later resume can try again.
        if (!subscribed && mediaBrowser.isConnected()) {
            mediaBrowser.subscribe(parentId, subscriptionCallback);
            subscribed = true;
        }
    }

    private void showChildren(List<MediaBrowserCompat.MediaItem> children) {
        // Deliveries are ignored once the activity is finishing or after pause, so a late result
        // cannot refill the adapter.
        if (activity.isFinishing() || !subscribed) {
            return;
        }
        ArrayList<T> entries = new ArrayList<>();
        // Stays -1 when no child matches, including when startMediaId is null, because
        // equals(null) is false.
        int startPosition = -1;
        for (MediaBrowserCompat.MediaItem child : children) {
            // If several children share the id, the last one wins. For example, children "a", "b",
            // "c" with startMediaId "b" give position 1.
            if (child.getMediaId() != null && child.getMediaId().equals(startMediaId)) {
                startPosition = entries.size();
            }
            entries.add(createEntry(child));
        }
        // The whole list is replaced on every delivery, not merged with the previous entries.
        adapter.setItems(entries);
        listCallback.onListLoaded(startPosition);
    }
}
