/*
 * Shared base for the music app's list screens. It inflates a scrollable list with an empty view,
 * a loading indicator and a scroll bar, then asks the host activity for a ScrollList that fills
 * the adapter. The host is taken from the attached context, so the activity must implement
 * ListScreenCallback. The lifecycle drives the list: onViewCreated creates it and registers for
 * media changes, and onDestroyView unregisters and pauses it. pauseUpdates and resumeUpdates pause
 * and resume the list while it is covered, and the host steers focus through setFocusIds,
 * requestListFocus and handleKey.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.myspin.connectedcommon.scroll.MySpinScrollableRecyclerView;
import com.bosch.myspin.connectedcommon.scroll.MySpinScrollableRecyclerView.StateListener.ListState;
import com.bosch.myspin.connectedcommon.scroll.ScrollBar;
import com.bosch.myspin.connectedcommon.scroll.adapter.ItemClickListener;
import com.bosch.myspin.virtualapps.music.datatypes.MusicItem;
import com.bosch.myspin.virtualapps.music.ui.ListScreenCallback;
import com.bosch.myspin.virtualapps.music.ui.MetadataListener;

/**
 * Base of the music app's list screens. The host ({@link ListScreenCallback}) creates the
 * {@link ScrollList} that loads the entries from the music service; picking an entry is handled by
 * the subclass.
 *
 * @param <T> type of the entries
 */
public abstract class MusicListFragment<T extends MusicItem> extends BaseFragment
        implements ListCallback, ItemClickListener<T>, MetadataListener {

    /** Argument: media id of the menu entry the list was opened from. */
    protected static final String ARG_MEDIA_ID = "mediaId";
    /** Argument: the item whose children are listed, a {@link MediaBrowserCompat.MediaItem}. */
    protected static final String ARG_START_ITEM = "startItem";
    /** Argument: true if the list belongs to the category that is playing. */
    protected static final String ARG_CURRENT_CATEGORY = "isCurrentCategory";
    /** Argument: true to show the playback screen once the list is loaded. */
    protected static final String ARG_START_PLAYBACK = "startPlayback";

    /**
     * Owner of the list: it creates the scroll list, knows the current category and handles
     * loading, tabs and going back.
     */
    protected ListScreenCallback host;
    protected MySpinScrollableRecyclerView listView;
    /**
     * Created in onCreateView and null before that, which hasItems checks for.
     */
    protected SimpleListAdapter<T> adapter;
    /**
     * Null until onViewCreated, so pausing and resuming check it first.
     */
    private ScrollList<T> scrollList;

    /**
     * @return the category the host creates the scroll list for.
     */
    protected abstract String getCategory();

    /**
     * @return the item whose children are listed, null for the whole category.
     */
    protected abstract MusicItem getStartItem();

    /**
     * Puts the arguments shared by all music lists.
     */
    protected static Bundle createArguments(String mediaId, MediaBrowserCompat.MediaItem startItem,
                                            boolean isCurrentCategory, boolean startPlayback) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_MEDIA_ID, mediaId);
        // startItem may be null and is stored as given; getStartMediaItem then returns null.
        arguments.putParcelable(ARG_START_ITEM, startItem);
        arguments.putBoolean(ARG_CURRENT_CATEGORY, isCurrentCategory);
        arguments.putBoolean(ARG_START_PLAYBACK, startPlayback);
        return arguments;
    }

    /**
     * @return the start item of the arguments, null if there is none.
     */
    protected MediaBrowserCompat.MediaItem getStartMediaItem() {
        // getArguments must not be null, so the fragment has to be created with arguments from
        // createArguments.
        return getArguments().getParcelable(ARG_START_ITEM);
    }

    /**
     * @return true if the list belongs to the category that is playing.
     */
    protected boolean isCurrentCategory() {
        return getArguments().getBoolean(ARG_CURRENT_CATEGORY);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast fails here, at attach time, if the activity does not implement
        // ListScreenCallback.
        host = (ListScreenCallback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.layout.music_list_fragment, container, false);
        listView = (MySpinScrollableRecyclerView) view.findViewById(AppResources.id.list);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setEmptyView(view.findViewById(AppResources.id.empty_view));
        listView.setLoadingIndicator(view.findViewById(AppResources.id.loading_indicator));
        // The adapter takes this fragment as its ItemClickListener, so entry clicks reach the
        // subclass's handling.
        adapter = new SimpleListAdapter<>(this);
        listView.setAdapter(adapter);
        ((ScrollBar) view.findViewById(AppResources.id.scrollBar)).setMySpinScrollable(listView);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only a list of the playing category starts at the current id; other lists pass null.
        String startMediaId = isCurrentCategory() ? host.getCurrentCategory() : null;
        // Set before createScrollList, so the adapter already has the id when the list starts
        // filling it.
        adapter.setCurrentMediaId(host.getCurrentCategory());
        scrollList = host.createScrollList(getCategory(), startMediaId, getStartItem(), adapter, this);
        // Registered once the list exists; onCurrentMediaChanged then keeps the adapter's current
        // id up to date.
        host.registerListener(this);
        // Marks this list as the active tab by the list view's id.
        host.setTab(listView.getId());
    }

    @Override
    public void onDestroyView() {
        // Unregisters first, so no media change reaches an adapter whose view is going away. The
        // scroll list is only paused; a new view gets a new one from onViewCreated.
        host.unregisterListener(this);
        if (scrollList != null) {
            scrollList.pause();
        }
        super.onDestroyView();
    }

    @Override
    public String getFragmentTag() {
        // The simple class name is shared by all instances of one subclass; getFragmentKey tells
        // them apart.
        return getClass().getSimpleName();
    }

    @Override
    public String getFragmentKey() {
        MusicItem startItem = getStartItem();
        // The key is the start item's media id, or the category for a whole-category list.
        return startItem != null ? startItem.getMediaId() : getCategory();
    }

    @Override
    public void onListLoaded(int startPosition) {
        // A negative position means there is nothing to scroll to, and the list stays where it is.
        if (startPosition >= 0) {
            listView.scrollToPosition(startPosition);
        }
        host.setLoading(false);
        // Shows the playback screen once, for a list opened on the playing category.
        if (getArguments().getBoolean(ARG_START_PLAYBACK)) {
            // The flag is cleared in the arguments before goBack, so a later load of the same list
            // does not show the playback screen again.
            getArguments().putBoolean(ARG_START_PLAYBACK, false);
            host.goBack();
        }
    }

    @Override
    public void onCurrentMediaChanged(String mediaId, boolean isNewQueue) {
        adapter.setCurrentMediaId(mediaId);
    }

    /**
     * Stops following changes of the entries while the list is covered; its rows no longer take
     * the focus back when they are bound again.
     */
    public void pauseUpdates() {
        if (scrollList != null) {
            scrollList.pause();
        }
        // Blocking focus after pausing is undone by resumeUpdates.
        listView.setFocusBlocked(true);
    }

    /**
     * Loads the entries again when the list is shown again.
     */
    public void resumeUpdates() {
        if (scrollList != null) {
            scrollList.resume();
        }
        listView.setFocusBlocked(false);
        // Sets the tab again, as onViewCreated does.
        host.setTab(listView.getId());
    }

    /**
     * @return true if the list shows entries.
     */
    public boolean hasItems() {
        // False before onCreateView, when there is no adapter yet.
        return adapter != null && adapter.getItemCount() > 0;
    }

    /**
     * @return true if an entry of the list can take the focus.
     */
    public boolean hasFocusableItems() {
        // Every row of the list takes the focus.
        return hasItems();
    }

    /**
     * Links the list to the header controls.
     *
     * @param upId      id of the view above the list
     * @param forwardId id of the view before the list in the focus order
     */
    public void setFocusIds(int upId, int forwardId) {
        listView.setNextFocusUpId(upId);
        listView.setNextFocusLeftId(forwardId);
    }

    /**
     * Gives the focus to the list (the saved entry, else the first one) or takes it away.
     */
    public void requestListFocus(boolean hasFocus) {
        if (!hasFocus) {
            listView.clearFocus();
        } else if (!restoreFocus(true) && listView.getChildCount() > 0) {
            listView.getChildAt(0).requestFocus();
        }
    }

    /**
     * @return whether the list is filled, empty or still loading.
     */
    public ListState getListState() {
        return listView.getListContentState();
    }

    /**
     * Handles a key the host passes back to the list: the list keeps its focused entry for later
     * and gives up the focus.
     *
     * @return true if the key was consumed
     */
    public boolean handleKey(int keyCode, boolean isPressed) {
        // Acts only on the release of key code 1 or 1011. The press of the same key returns false
        // and is left to the host.
        if (!isPressed && (keyCode == 1 || keyCode == 1011)) {
            // The focus is saved before it is cleared, so requestListFocus can restore it later.
            saveFocus();
            listView.clearFocus();
            return true;
        }
        return false;
    }
}
