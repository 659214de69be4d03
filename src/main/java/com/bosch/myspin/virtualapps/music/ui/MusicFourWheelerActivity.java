/*
 * Hosts the music screen. It starts and connects a MediaBrowserCompat to MusicService, builds a
 * MediaControllerCompat from the session token, and uses the controller's metadata and playback
 * state to drive a popup category menu, a back stack of music list fragments and a progress bar.
 * Picking a category in the popup replaces the whole back stack with a new root list. Deeper lists
 * are pushed through setDisplayAdapter and popped through refreshData. A now-playing fragment is
 * laid over android.R.id.content and later removed, and the focus position saved before it opened
 * is restored when it closes. The current mediaId, refreshed by the controller callback, decides
 * how focus links join the menu entry, the progress bar and the list; methods that call
 * getMediaController(this) assume onConnected has already attached a controller.
 */
package com.bosch.myspin.virtualapps.music.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;

import com.bosch.myspin.connectedcommon.scroll.adapter.BaseScrollAdapter;
import com.bosch.myspin.keyboardlib.AppResources;
import com.bosch.myspin.keyboardlib.BaseActivity;
import com.bosch.myspin.keyboardlib.BaseFragment;
import com.bosch.myspin.keyboardlib.DisplayUtils;
import com.bosch.myspin.keyboardlib.ListCallback;
import com.bosch.myspin.keyboardlib.MediaIdUtils;
import com.bosch.myspin.keyboardlib.MusicListFragment;
import com.bosch.myspin.keyboardlib.ScrollList;
import com.bosch.myspin.keyboardlib.PlaylistScrollList;
import com.bosch.myspin.keyboardlib.AlbumScrollList;
import com.bosch.myspin.keyboardlib.ArtistScrollList;
import com.bosch.myspin.keyboardlib.TrackScrollList;
import com.bosch.myspin.keyboardlib.SongListFragment;
import com.bosch.myspin.keyboardlib.AlbumListFragment;
import com.bosch.myspin.keyboardlib.ArtistListFragment;
import com.bosch.myspin.keyboardlib.PlaylistListFragment;
import com.bosch.myspin.virtualapps.music.datatypes.Album;
import com.bosch.myspin.virtualapps.music.datatypes.Artist;
import com.bosch.myspin.virtualapps.music.datatypes.MusicItem;
import com.bosch.myspin.virtualapps.music.datatypes.Playlist;
import com.bosch.myspin.virtualapps.music.datatypes.Song;
import com.bosch.myspin.virtualapps.music.service.MusicService;
import com.bosch.myspin.virtualapps.music.ui.customviews.HappyProgressBar;
import com.bosch.myspin.virtualapps.music.ui.customviews.PopupMenu;
import com.bosch.myspin.virtualapps.music.ui.customviews.SelectedMenuEntry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Serves as the ListScreenCallback for its list fragments and as the popup's click listener, so
 * list navigation, playback requests and focus changes from those views all come back through the
 * methods below.
 */
public class MusicFourWheelerActivity extends BaseActivity implements ListScreenCallback, PopupMenu.OnPopupItemClickListener {
    @Override
    protected void updateLayout() {
        // nothing to do
    }

    @Override
    protected void onOrientationChanged(boolean isLandscape) {
        // nothing to do
    }

    /**
     * State of focus position
     */
    private enum FocusState {
        /**
         * The selected menu entry held focus when the state was saved.
         */
        MAIN_MENU_CONTAINER,
        /**
         * The progress bar held focus when the state was saved.
         */
        HAPPY_PROGRESSBAR,
        /**
         * Neither header view was focused, but the current list fragment had items.
         */
        MUSIC_LIST,
        /**
         * Nothing worth restoring; onFocusEntered also resets to this once it has used a saved
         * state.
         */
        NONE
    }
    /**
     * Shown when a selection starts playback or when the now-playing screen opens; hidden again
     * only when that screen closes.
     */
    private View overlayView;
    /**
     * Popup menu
     */
    private PopupMenu popupMenu;
    /**
     * Shows the chosen category and opens the popup when clicked; it is the fallback focus target
     * whenever another target is missing.
     */
    private SelectedMenuEntry menuEntry;
    private ImageView backButton;
    private Space spacer;
    /**
     * Displays the controller's metadata and playback state; clicking it opens the now-playing
     * screen, but only while an item is current.
     */
    private HappyProgressBar progressBar;
    /**
     * Media id of the currently playing item.
     */
    private String mediaId;

    /**
     * Created in connectMediaBrowser and disconnected in onDestroy; it is also handed to the popup
     * menu and to every scroll list built in createScrollList.
     */
    private MediaBrowserCompat mediaBrowser;

    /**
     * One instance is kept so that the same object registered in onConnected can be unregistered
     * in onDestroy and onSessionDestroyed.
     */
    private ControllerCallback controllerCallback = new ControllerCallback(this);

    /**
     * registerListener keeps this list free of duplicates, and each entry is notified on every
     * metadata change.
     */
    private ArrayList<MetadataListener> metadataListeners = new ArrayList<MetadataListener>();

    /**
     * View id supplied through setTab; updateFocusLinks uses it as the down, forward and side
     * target that leads from the header row into the list.
     */
    private int mainFocusId;
    /**
     * True while a PlaybackControlsFragment is added over android.R.id.content; it changes the
     * content view, key handling and focus restoration.
     */
    private boolean nowPlayingShown;
    /**
     * Written by saveFocusState and read when the now-playing screen closes, when focus re-enters,
     * and when focus comes back from the back button.
     */
    private FocusState focusState = FocusState.NONE;

    /**
     * Holds the activity through a WeakReference so a controller that outlives the activity does
     * not keep it reachable; the state and metadata callbacks do nothing once the reference is
     * cleared.
     */
    private static class ControllerCallback extends MediaControllerCompat.Callback {

        private WeakReference<MusicFourWheelerActivity> activityRef;

        private ControllerCallback(MusicFourWheelerActivity musicActivity) {
            activityRef = new WeakReference<>(musicActivity);
        }

        @Override public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            if (activityRef.get() != null) {
                // A stopped state clears the popup's current item key, so no entry stays marked as
                // playing.
                if (state.getState() == PlaybackStateCompat.STATE_STOPPED) {
                    activityRef.get().popupMenu.setCurrentPlayingMediaItemKey(null);
                }
                activityRef.get().progressBar.updatePlaybackState(state);
            }
        }

        @Override public void onMetadataChanged(MediaMetadataCompat metadata) {
            super.onMetadataChanged(metadata);
            if (activityRef.get() != null) {
                // Null metadata maps to a null key, which later code reads as there being no
                // current queue.
                final String currentPlayingMediaItemKey = (metadata != null) ? metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) : null;
                MusicFourWheelerActivity activity = activityRef.get();
                activity.mediaId = currentPlayingMediaItemKey;
                // Runs after mediaId is stored, because updateFocusLinks branches on mediaId to
                // decide whether the progress bar joins the focus chain.
                activity.updateFocusLinks();
                activity.popupMenu.setCurrentPlayingMediaItemKey(activity.mediaId);
                for (MetadataListener listener : activity.metadataListeners) {
                    listener.onCurrentMediaChanged(currentPlayingMediaItemKey, false);
                }
                activity.progressBar.updateMetadata(metadata);
            }
        }

        /**
         * Detaches this callback from the controller, then clears the progress bar by passing null
         * metadata and null state.
         */
        @Override public void onSessionDestroyed() {
            if (activityRef.get() != null && MediaControllerCompat.getMediaController(activityRef.get()) != null) {
                MediaControllerCompat.getMediaController(activityRef.get()).unregisterCallback(this);
            }
            activityRef.get().progressBar.updateMetadata(null);
            activityRef.get().progressBar.updatePlaybackState(null);
            super.onSessionDestroyed();
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Views are set up before the browser connects, since onConnected and the controller
        // callbacks use popupMenu and progressBar.
        super.onCreate(null);
        setContentView(AppResources.layout.activity_music);
        overlayView = findViewById(AppResources.id.overlay_view);


        initViews();

        connectMediaBrowser();
    }

    private void connectMediaBrowser() {
        // The service is started as well as bound by the browser, so under Android's
        // started-service rules it does not stop when the browser disconnects.
        startService(new Intent(this, MusicService.class));
        ComponentName componentName =
            new ComponentName(this, MusicService.class);
        mediaBrowser = new MediaBrowserCompat(this, componentName, new MediaBrowserCompat.ConnectionCallback() {

            // Builds the controller from the session token and attaches it to the activity, which
            // lets getMediaController(this) find it elsewhere. It then registers the callback,
            // seeds mediaId from any existing metadata and pushes the current state into the
            // views.
            @Override public void onConnected() {
                try {
                    MediaSessionCompat.Token token = mediaBrowser.getSessionToken();
                    MediaControllerCompat mediaController = new MediaControllerCompat(MusicFourWheelerActivity.this, token);
                    MediaControllerCompat.setMediaController(MusicFourWheelerActivity.this, mediaController);
                    mediaController.registerCallback(controllerCallback);
                    // Metadata is null when the session has nothing loaded; mediaId then keeps its
                    // previous value, which is null on first connect.
                    if (MediaControllerCompat.getMediaController(MusicFourWheelerActivity.this).getMetadata() != null) {
                        mediaId = MediaControllerCompat.getMediaController(MusicFourWheelerActivity.this).getMetadata()
                                                       .getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
                    }

                    if (getIntent().hasExtra("com.bosch.myspin.MUSIC_SHOW_NOW_PLAYING")) {
                        getIntent().removeExtra("com.bosch.myspin.MUSIC_SHOW_NOW_PLAYING");
                    }
                    refreshMediaState();
                } catch (RemoteException e) {
                    Log.e("MySpin:MusicActivity", "Error creating controller.", e);
                    finish();
                }
            }

            // Only logged; the views keep their last known state and no reconnect is attempted
            // here.
            @Override public void onConnectionSuspended() {
                Log.e("MySpin:MusicActivity", "MediaBrowserComapt - onConnectionSuspended()");
            }

            @Override public void onConnectionFailed() {
                Log.e("MySpin:MusicActivity", "Error creating the media browser: onConnectionFailed()");
            }
        }, null);
        mediaBrowser.connect();
    }

    private void initViews() {
        // The same icon size sets the back button's width and height and the spacer's height, so
        // swapping one for the other keeps the header height unchanged.
        int iconSize = (int) DisplayUtils.getIconSize();

        menuEntry = (SelectedMenuEntry) findViewById(AppResources.id.selected_menu_entry);
        menuEntry.setVisibility(View.VISIBLE);

        menuEntry.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // popupMenu is assigned further down in this method, but a click can only arrive
                // after initViews has returned.
                popupMenu.showMenu();
            }
        });
        ImageView arrow = (ImageView) findViewById(AppResources.id.menu_arrow);
        arrow.setBackgroundResource(AppResources.drawable.menu_arrow_background);
        popupMenu = (PopupMenu) findViewById(AppResources.id.popup_menu);
        popupMenu.setVisibility(View.INVISIBLE);
        // Passing this as listener routes the popup's category choices into onItemSelected and
        // onSelectedItemClicked.
        popupMenu.initView(menuEntry, arrow, this);

        progressBar = (HappyProgressBar) findViewById(AppResources.id.happy_progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // With no current item there is nothing to show, so the click is ignored.
                if (mediaId != null) {
                    goBack();
                }
            }
        });

        backButton = (ImageView) findViewById(AppResources.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The back button goes up one list level by popping the top back-stack entry.
                refreshData();
            }
        });
        backButton.getLayoutParams().height = iconSize;
        backButton.getLayoutParams().width = iconSize;

        spacer = (Space) findViewById(AppResources.id.back_button_spacer);
        spacer.getLayoutParams().height = iconSize;

        // Pointing up-focus at the view itself keeps the up key from leaving the header row.
        menuEntry.setNextFocusUpId(menuEntry.getId());
        progressBar.setNextFocusUpId(progressBar.getId());
    }

    /**
     * Feeds the controller's current metadata and playback state to the progress bar. It then
     * initialises the popup with the browser, the current mediaId, whether the back stack is empty
     * (root level) and whether a queue exists (mediaId not null).
     */
    private void refreshMediaState() {
        progressBar.updateMetadata(MediaControllerCompat.getMediaController(this).getMetadata());
        progressBar.updatePlaybackState(MediaControllerCompat.getMediaController(this).getPlaybackState());

        final boolean hasCurrentQueue = mediaId != null;
        final boolean atRootLevel = getSupportFragmentManager().getBackStackEntryCount() == 0;
        popupMenu.initWithMediaBrowser(mediaBrowser, mediaId, atRootLevel, hasCurrentQueue);
    }

    @Override public void onResume() {
        super.onResume();
        // When the activity is started with the now-playing extra, the popup selects the entry of
        // the playing item; removing the extra keeps later resumes from doing this again.
        if (popupMenu != null && getIntent().hasExtra("com.bosch.myspin.MUSIC_SHOW_NOW_PLAYING")) {
            popupMenu.selectCurrentPlayingMenuEntry();
            getIntent().removeExtra("com.bosch.myspin.MUSIC_SHOW_NOW_PLAYING");
        }
    }

    /**
     * The playback fragment lives in the whole content root rather than in the main container, so
     * the content view widens while it is shown.
     */
    @Override protected View getContentView() {
        if (nowPlayingShown) {
            return findViewById(android.R.id.content);
        }
        return findViewById(AppResources.id.main_container);
    }

    @Override public void onPause() {
        // Closing an open popup and, in selection mode, moving focus to the menu entry before
        // saveFocusState lets the saved state point at the menu entry rather than at a view inside
        // the popup.
        if (popupMenu.getVisibility() == View.VISIBLE ) {
            popupMenu.hideMenu();
            if (isSelectionMode()) {
                menuEntry.requestFocus();
            }
        }
        saveFocusState();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Unregisters the controller callback and disconnects the browser; each step is skipped if
        // that object was never created.
        if (MediaControllerCompat.getMediaController(this) != null) {
            MediaControllerCompat.getMediaController(this).unregisterCallback(controllerCallback);
        }
        if (mediaBrowser != null) {
            mediaBrowser.disconnect();
        }
        super.onDestroy();
    }

    /**
     * An item counts as the current category when MediaIdUtils matches the playing mediaId against
     * the item's id. Playback starts only if the popup also flags it as the current queue. For
     * example, an id starting with "__albums__" creates an AlbumListFragment as the new root. A
     * null id or one without any of the four prefixes changes nothing, although the overlay may
     * already have been shown.
     */
    @Override public void onItemSelected(MediaBrowserCompat.MediaItem item, boolean isCurrentQueue) {
        String itemMediaId = item.getMediaId();
        final boolean isCurrentCategory = itemMediaId != null && MediaIdUtils
            .matchesMediaCategory(this.mediaId, itemMediaId);
        final boolean startPlayback = isCurrentQueue && isCurrentCategory;
        if (startPlayback) {
            overlayView.setVisibility(View.VISIBLE);
        }

        if (itemMediaId != null && itemMediaId.startsWith("__songs__")) {
            showRootFragment(SongListFragment.create(itemMediaId, null, null, isCurrentCategory, startPlayback));
        } else if (itemMediaId != null && itemMediaId.startsWith("__albums__")) {
            showRootFragment(AlbumListFragment.create(itemMediaId, null, isCurrentCategory, startPlayback));
        } else if (itemMediaId != null && itemMediaId.startsWith("__artists__")) {
            showRootFragment(ArtistListFragment.create(itemMediaId, isCurrentCategory, startPlayback));
        } else if (itemMediaId != null && itemMediaId.startsWith("__playlists__")) {
            showRootFragment(PlaylistListFragment.create(itemMediaId, isCurrentCategory, startPlayback));
        }
    }

    @Override public void onSelectedItemClicked() {
        // In selection mode, clicking the already selected entry just returns focus to the menu
        // entry.
        if (isSelectionMode()) {
            menuEntry.requestFocus();
        }
    }

    /**
     * Switches the current fragment to the root fragment
     *
     * @param fragment New root fragment
     */
    private void showRootFragment(final BaseFragment fragment) {
        // Each entry is popped immediately, so the new fragment lands at depth one. For example,
        // three entries give three pops and a count of zero; setDisplayAdapter then adds the root,
        // the count becomes 1, and the back button stays hidden.
        final FragmentManager fm = getSupportFragmentManager();
        int backStackCount = fm.getBackStackEntryCount();
        if (backStackCount > 0) {
            // Clear the whole back stack before showing the new root.
            for (int i = 0; i < backStackCount; i++) {
                fm.popBackStackImmediate();
            }
        }
        fm.executePendingTransactions(); // execute possible pending push/pop actions
        setDisplayAdapter(fragment);
    }

    /**
     * Pauses updates on the fragment about to be covered, then adds the new one on top of it
     * without replacing it. commitAllowingStateLoss lets the push go through even after the
     * activity's state has been saved.
     */
    @Override public void setDisplayAdapter(final BaseFragment fragment) {
        final MusicListFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.pauseUpdates();
        }
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Appending getBackStackEntryCount() lets the same fragment key get distinct tags at
        // different depths. For example, key "songs" with a count of 2 gives tag "songs2".
        final String newFragmentTag = fragment.getFragmentKey() + getSupportFragmentManager().getBackStackEntryCount();
        // The tag also names the back-stack entry, which lets getCurrentFragment find this
        // fragment again from the top entry's name.
        ft.add(AppResources.id.fragment_container, fragment, newFragmentTag);
        ft.addToBackStack(newFragmentTag);
        ft.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions(); // must call executePendingTransactions() to do the replacement immediately
        // The back button shows only when getBackStackEntryCount() exceeds 1. Otherwise the spacer takes its slot.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            backButton.setVisibility(View.VISIBLE);
            spacer.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.GONE);
            spacer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pops the top list, runs the pop at once so getCurrentFragment sees the list that is now on
     * top, and resumes that list's updates, which setDisplayAdapter had paused.
     */
    @Override public void refreshData() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack();
        fragmentManager.executePendingTransactions(); // must call executePendingTransactions() to do the replacement immediately
        MusicListFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.resumeUpdates();
        }

        // The back button is hidden only when exactly one entry remains; if the count drops to
        // zero, the button keeps its previous visibility.
        if (fragmentManager.getBackStackEntryCount() == 1) {
            backButton.setVisibility(View.GONE);
            spacer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the name of the top back-stack entry and looks the fragment up by that tag, since
     * setDisplayAdapter uses the same string for both. Returns null when the stack is empty; the
     * cast expects every pushed fragment to be a MusicListFragment.
     */
    public MusicListFragment getCurrentFragment() {
        MusicListFragment currentFragment = null;
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final int backstackCount = fragmentManager.getBackStackEntryCount();
        if (backstackCount > 0) {
            currentFragment = (MusicListFragment) fragmentManager
                .findFragmentByTag(fragmentManager.getBackStackEntryAt(backstackCount - 1).getName());
        }
        return currentFragment;
    }

    @Override public <T extends MusicItem> ScrollList<T> createScrollList(String category, String startMediaId,
                                                   MusicItem startItem, BaseScrollAdapter<T> adapter, ListCallback listener) {
        // The category string is first mapped to 0 to 3 and then to a scroll list class; an
        // unknown category stays at -1, falls through the second switch and returns null.
        int categoryType = -1;
        switch (category) {
            case "__songs__":
                categoryType = 0;
                break;
            case "__albums__":
                categoryType = 1;
                break;
            case "__artists__":
                categoryType = 2;
                break;
            case "__playlists__":
                categoryType = 3;
                break;
        }

        switch(categoryType){
            case 0:

                // For songs, a Playlist or Album start item picks the constructor that limits the
                // track list to that container; any other start item is ignored.
                if(startItem instanceof Playlist){
                    // The raw casts bridge the generic T to the concrete list types, because each
                    // scroll list is tied to its own item type.
                    return (ScrollList<T>) (ScrollList) new TrackScrollList(this, mediaBrowser, startMediaId, (BaseScrollAdapter) adapter, (Playlist) startItem, listener);
                }

                if(startItem instanceof Album){
                    return (ScrollList<T>) (ScrollList) new TrackScrollList(this, mediaBrowser, startMediaId, (BaseScrollAdapter) adapter, (Album) startItem, listener);
                }

                return (ScrollList<T>) (ScrollList) new TrackScrollList(this, mediaBrowser, startMediaId, (BaseScrollAdapter) adapter, listener);

            case 1:
                return (ScrollList<T>) (ScrollList) new AlbumScrollList(this, mediaBrowser, startMediaId, (BaseScrollAdapter) adapter, listener);

            case 2:

                // An Artist start item opens the artist list at that artist; otherwise the list
                // starts at startMediaId alone.
                if(startItem instanceof Artist){
                    return (ScrollList<T>) (ScrollList) new ArtistScrollList(this, mediaBrowser, startMediaId, (BaseScrollAdapter) adapter, (Artist) startItem, listener);
                }

                return (ScrollList<T>) (ScrollList) new ArtistScrollList(this, mediaBrowser, startMediaId, (BaseScrollAdapter) adapter, listener);

            case 3:
                return (ScrollList<T>) (ScrollList) new PlaylistScrollList(this, mediaBrowser, startMediaId, (BaseScrollAdapter) adapter, listener);
        }
        return null;
    }

    @Override public void playSong(Song song, boolean shuffle) {
        // The shuffle flag travels to the service as a Bundle extra with playFromMediaId, and the
        // now-playing screen then opens.
        Bundle extras = new Bundle();
        extras.putBoolean("com.bosch.myspin.music.PLAY_WITH_SHUFFLE", shuffle);
        MediaControllerCompat.getMediaController(this).getTransportControls().playFromMediaId(song.getMediaId(), extras);
        goBack();
    }

    @Override public void goBack() {

        // Going back from a list here means showing the now-playing screen.
        setNowPlayingVisible(true);
    }

    @Override public void showPlaylist() {
        setNowPlayingVisible(false);
    }

    /**
     * @return True if shuffle is enabled in the current playback state, false otherwise
     */
    @Override public boolean isPlaylistShown() {
        // A null playback state makes readShuffleState return false.
        return readShuffleState(MediaControllerCompat.getMediaController(this).getPlaybackState());
    }

    /**
     * Pauses the current list's updates on every call, then builds one transaction with slide
     * animations that match the layout direction on API 23 and later. Asking for a state that is
     * already showing commits nothing, and in that case list updates are not resumed.
     */
    private void setNowPlayingVisible(boolean visible) {
        MusicListFragment listFragment = getCurrentFragment();
        if (listFragment != null) {
            listFragment.pauseUpdates();
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (Build.VERSION.SDK_INT >= 23) {
            final int layoutDirection = getResources().getConfiguration().getLayoutDirection();
            if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                // The same enter/exit pair is used for both the forward and the pop animation.
                ft.setCustomAnimations(AppResources.anim.enter_rtl, AppResources.anim.exit_rtl, AppResources.anim.enter_rtl, AppResources.anim.exit_rtl);
            } else {
                ft.setCustomAnimations(AppResources.anim.enter_ltr, AppResources.anim.exit_ltr, AppResources.anim.enter_ltr, AppResources.anim.exit_ltr);
            }
        }

        if (visible && !nowPlayingShown) {
            overlayView.setVisibility(View.VISIBLE);
            PlaybackControlsFragment controlsFragment = new PlaybackControlsFragment();
            //we are opening the playbackControls
            //remember the focus so it can be restored when the playback screen is closed
            saveFocusState();
            ft.add(android.R.id.content, controlsFragment).commit();
            nowPlayingShown = true;
        } else if (!visible && nowPlayingShown) {
            // Looks up the fragment currently held in android.R.id.content, which is where the
            // playback fragment was added.
            Fragment toRemoved = getSupportFragmentManager().findFragmentById(android.R.id.content);
            if (toRemoved != null) {
                ft.remove(toRemoved).commit();
            }
            nowPlayingShown = false;
            //restore the focus state saved before opening the playback screen
            switch (focusState) {
                case HAPPY_PROGRESSBAR:
                    // If the progress bar has been hidden since the state was saved, focus falls
                    // back to the menu entry.
                    if (progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.requestFocus();
                    } else {
                        menuEntry.requestFocus();
                    }
                    break;
                case MAIN_MENU_CONTAINER:
                    menuEntry.requestFocus();
                    break;
                // No header view needs focus back here; the list only resumes its updates. List
                // updates are resumed in this branch and in no other.
                case NONE:
                case MUSIC_LIST:
                    if (getCurrentFragment() != null) {
                        getCurrentFragment().resumeUpdates();
                    }
                    break;
            }
            overlayView.setVisibility(View.GONE);
        }
    }

    @Override public void registerListener(MetadataListener listener) {
        // contains uses equals, so registering the same listener twice leaves one entry and one
        // callback per change.
        if (!metadataListeners.contains(listener)) {
            metadataListeners.add(listener);
        }
    }

    @Override public void unregisterListener(MetadataListener listener) {
        metadataListeners.remove(listener);
    }

    @Override public String getCurrentCategory() {
        // Returns the playing item's mediaId, which list fragments compare against category ids in
        // the same way onItemSelected does through MediaIdUtils.
        return mediaId;
    }

    /**
     * Finds the shuffle toggle custom action in the playback state and reads its boolean extra. A
     * null state, a missing action or missing extras all give false.
     */
    private boolean readShuffleState(PlaybackStateCompat playbackState) {
        PlaybackStateCompat.CustomAction shuffleAction;
        boolean shuffle = false;
        if (null != playbackState) {
            shuffleAction = PlaybackControlsFragment
                .findCustomAction("com.bosch.myspin.music.CUSTOM_ACTION_TOGGLE_SHUFFLE", playbackState);
            if (shuffleAction != null && shuffleAction.getExtras() != null) {
                shuffle = shuffleAction.getExtras().getBoolean("com.bosch.myspin.music.EXTRA_SHUFFLE", false);
            }
        }
        return shuffle;
    }

    @Override public boolean isNowPlayingShown() {
        return nowPlayingShown;
    }

    @Override public void onMetadataCleared() {
        // Nothing plays any more, so the playback screen gives way to the list.
        showPlaylist();
    }

    /**
     * Sets the next focus position
     *
     * @param focusId Id which represents the new position
     */
    @Override public void setTab(int focusId) {
        // A new list target changes where focus leaves the header, so the links are rebuilt right
        // away.
        mainFocusId = focusId;
        updateFocusLinks();
    }

    /**
     * Covers four cases, chosen by whether the list has focusable items and whether an item is
     * current (mediaId not null). Example, left-to-right with both true: right from the menu entry
     * reaches the progress bar, right from the progress bar reaches mainFocusId, and left from the
     * menu entry stays put. In RTL the left and right links are mirrored. A forward id of -1
     * clears any explicit forward target.
     */
    private void updateFocusLinks() {
        final boolean isRTL = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        MusicListFragment currentFragment = getCurrentFragment();
        boolean hasFocusableItem = (currentFragment != null && currentFragment.hasFocusableItems());
        if (hasFocusableItem) {
            menuEntry.setNextFocusDownId(mainFocusId);
            progressBar.setNextFocusDownId(mainFocusId);

            if (mediaId != null) {
                menuEntry.setNextFocusForwardId(progressBar.getId());
                progressBar.setNextFocusForwardId(mainFocusId);
                if (isRTL) {
                    menuEntry.setNextFocusRightId(menuEntry.getId());
                    menuEntry.setNextFocusLeftId(progressBar.getId());
                    progressBar.setNextFocusRightId(menuEntry.getId());
                    progressBar.setNextFocusLeftId(mainFocusId);
                } else {
                    menuEntry.setNextFocusLeftId(menuEntry.getId());
                    menuEntry.setNextFocusRightId(progressBar.getId());
                    progressBar.setNextFocusLeftId(menuEntry.getId());
                    progressBar.setNextFocusRightId(mainFocusId);
                }
                // Tells the fragment which header views to return to; with no current item, both
                // targets are the menu entry.
                currentFragment.setFocusIds(menuEntry.getId(), progressBar.getId());
            } else {
                menuEntry.setNextFocusForwardId(mainFocusId);
                // Without a current item the progress bar is taken out of the forward chain.
                progressBar.setNextFocusForwardId(-1);
                if (isRTL) {
                    menuEntry.setNextFocusRightId(menuEntry.getId());
                    menuEntry.setNextFocusLeftId(mainFocusId);
                } else {
                    menuEntry.setNextFocusLeftId(menuEntry.getId());
                    menuEntry.setNextFocusRightId(mainFocusId);
                }
                currentFragment.setFocusIds(menuEntry.getId(), menuEntry.getId());
            }

        } else {

            // With no focusable list items, down-focus is left unchanged, and the side links only
            // move between the menu entry and the progress bar, each ending on itself.
            if (mediaId != null) {
                menuEntry.setNextFocusForwardId(progressBar.getId());
                progressBar.setNextFocusForwardId(-1);
                if (isRTL) {
                    menuEntry.setNextFocusRightId(menuEntry.getId());
                    menuEntry.setNextFocusLeftId(progressBar.getId());
                    progressBar.setNextFocusRightId(menuEntry.getId());
                    progressBar.setNextFocusLeftId(progressBar.getId());
                } else {
                    menuEntry.setNextFocusLeftId(menuEntry.getId());
                    menuEntry.setNextFocusRightId(progressBar.getId());
                    progressBar.setNextFocusLeftId(menuEntry.getId());
                    progressBar.setNextFocusRightId(progressBar.getId());
                }
            } else {
                // With no list items and nothing playing, every direction points the menu entry at
                // itself, so focus is held there.
                menuEntry.setNextFocusDownId(menuEntry.getId());
                menuEntry.setNextFocusRightId(menuEntry.getId());
                menuEntry.setNextFocusLeftId(menuEntry.getId());
                menuEntry.setNextFocusForwardId(-1);
            }
        }
    }

    /**
     * List content changes with loading, so focus links are rebuilt first. In selection mode, if
     * nothing in the header holds focus and the now-playing screen is closed, the list takes focus
     * while loading a fragment and the menu entry takes it otherwise.
     */
    @Override public void setLoading(boolean loading) {
        updateFocusLinks();
        boolean focused = menuEntry.isFocused() || progressBar.isFocused() || nowPlayingShown;
        //we are in selection mode but the highlight got lost somehow
        if (isSelectionMode() && !focused) {
            MusicListFragment currentFragment = getCurrentFragment();
            if (loading && currentFragment != null) {
                getCurrentFragment().requestListFocus(true);
            } else {
                menuEntry.requestFocus();
            }
        }
    }

    /**
     * Re-enables focus inside the main container, undoing the block set in onFocusLeft. When focus
     * enters the list, this connects the playback session if now-playing is open, focuses the
     * popup's first entry if it is open, or else restores the saved focus state and then resets it
     * to NONE. Otherwise it resets the state and tells the list to give up focus.
     */
    @Override public void onFocusEntered(boolean listHasFocus) {
        ((ViewGroup) findViewById(AppResources.id.main_container)).setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        if (listHasFocus) {
            if (nowPlayingShown) {
                Fragment playbackFragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
                if (playbackFragment instanceof PlaybackControlsFragment) {
                    ((PlaybackControlsFragment) playbackFragment).connectSession();
                }
            } else if (popupMenu != null && popupMenu.getVisibility() == View.VISIBLE) {
                //focus is inside the open popup menu, so move it to its initial entry
                popupMenu.setInitialFocus();
            } else {
                switch (focusState) {
                    case HAPPY_PROGRESSBAR:
                        if (progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.requestFocus();
                        }
                        break;
                    case MAIN_MENU_CONTAINER:
                        menuEntry.requestFocus();
                        break;
                    default:
                        MusicListFragment currentFragment = getCurrentFragment();
                        if (currentFragment != null) {
                            // A filled list takes focus and an empty one sends focus to the menu
                            // entry; any other list state leaves focus where it is.
                            switch (currentFragment.getListState()) {
                                case FILLED:
                                    getCurrentFragment().requestListFocus(true);
                                    break;
                                case EMPTY:
                                    menuEntry.requestFocus();
                                    break;
                            }
                        }
                        break;
                }
                focusState = FocusState.NONE;
            }
        } else {
            focusState = FocusState.NONE;
            MusicListFragment currentFragment = getCurrentFragment();
            if (currentFragment != null) {
                currentFragment.requestListFocus(false);
            }
        }
    }

    /**
     * Blocking descendant focus keeps any view in the main container from holding focus while the
     * window stays attached.
     */
    @Override public void onFocusLeft(boolean shouldStayAttachedToWindow) {
        if (shouldStayAttachedToWindow) {
            ((ViewGroup) findViewById(AppResources.id.main_container)).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
    }

    @Override protected boolean onKeyPressed(int keyCode) {
        // While now-playing is open, only codes 1 and 1011 are handled; they close the screen and
        // return true. Every other path returns false.
        if (nowPlayingShown) {
            switch (keyCode) {
                case 1:
                case 1011:
                    showPlaylist();
                    return true;
            }
        } else {
            boolean somethingIsFocused = menuEntry.isFocused() || progressBar.isFocused();
            // Code 0 with a header view focused moves focus onto the visible back button, saving
            // first which header view had focus.
            if (keyCode == 0 && somethingIsFocused && backButton.getVisibility() == View.VISIBLE) {
                saveFocusState();
                // The back button is focusable only for this step and is made unfocusable again
                // once focus returns from it.
                backButton.setFocusable(true);
                backButton.requestFocus();
            } else if (keyCode == 1 || keyCode == 1011) {
                if (backButton.getVisibility() == View.VISIBLE && backButton.isFocused()) {
                    // Focus returns to whichever header view was saved before the jump; other
                    // saved states leave focus on the back button.
                    switch (focusState) {
                        case HAPPY_PROGRESSBAR:
                            progressBar.requestFocus();
                            break;
                        case MAIN_MENU_CONTAINER:
                            menuEntry.requestFocus();
                            break;
                    }
                    backButton.setFocusable(false);
                }
                if (menuEntry.isFocused() || progressBar.isFocused()) {
                    if (backButton.getVisibility() == View.VISIBLE) {
                        // A visible back button means there is a list level to pop; with none
                        // visible, the launcher home intent is started instead.
                        backButton.callOnClick();
                    } else {
                        startActivity(new Intent("com.bosch.myspin.INTENT_LAUNCHER_HOME"));
                    }
                } else if (popupMenu.getVisibility() == View.VISIBLE) {
                    popupMenu.hideMenu();
                    menuEntry.requestFocus();
                } else{
                    //hand key event back to list element that is responsible now
                    MusicListFragment musicListFragment = getCurrentFragment();

                    if(musicListFragment!=null){
                        // The list handles the key first, then focus returns to the menu entry.
                        musicListFragment.handleKey(keyCode,false);
                    }
                    //return to main menu
                    menuEntry.requestFocus();
                }
            }
        }

        return false;
    }

    /**
     * Checks in priority order: the menu entry, then the progress bar, then a list fragment with
     * items, and otherwise NONE. The null checks let it run before initViews has assigned the
     * header views.
     */
    private void saveFocusState() {
        MusicListFragment listFragment = getCurrentFragment();
        if (menuEntry != null && menuEntry.isFocused()) {
            focusState = FocusState.MAIN_MENU_CONTAINER;
        } else if (progressBar != null && progressBar.isFocused()) {
            focusState = FocusState.HAPPY_PROGRESSBAR;
        } else if (listFragment != null && listFragment.hasItems()) {
            focusState = FocusState.MUSIC_LIST;
        } else {
            focusState = FocusState.NONE;
        }
    }
}
