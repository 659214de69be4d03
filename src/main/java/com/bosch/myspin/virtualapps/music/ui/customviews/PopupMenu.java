/*
 * Shows a vertical popup list of the children of a MediaBrowserCompat root next to a
 * SelectedMenuEntry, and keeps the user's pick in a static field that every instance shares.
 * initView must run first to wire the trigger entry, the blurred backdrop and the click listener.
 * initWithMediaBrowser then supplies the browser and may subscribe to the root to choose an entry
 * automatically. showMenu subscribes to the root, rebuilds one inflated row per child and makes
 * the layout visible; a click, or ENTER on a focused row, updates the selection, notifies the
 * listener and empties the menu through hideMenu. LayoutTransition callbacks fade the backdrop in
 * as rows appear and out as they disappear, and dispatchKeyEvent turns directional keys into
 * vertical focus moves between rows.
 */
package com.bosch.myspin.virtualapps.music.ui.customviews;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.myspin.keyboardlib.AppResources;
import com.bosch.myspin.keyboardlib.DisplayUtils;
import com.bosch.myspin.keyboardlib.MediaIdUtils;
import com.bosch.myspin.keyboardlib.ViewStyler;
import com.bosch.myspin.virtualapps.common.ui.CheckableTintableImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * LinearLayout which creates a menu as a popup
 */
public class PopupMenu extends LinearLayout implements LayoutTransition.TransitionListener,
        View.OnClickListener {
    /**
     * Used both as the layout transition duration and as the duration of the backdrop fade
     * animators, so rows and backdrop animate in step; the unit is milliseconds, as both APIs take
     * it.
     */
    private static final long ANIMATION_DURATION = 300;
    /**
     * Only these five top level media ids have an icon; getIcon returns 0 for any other id.
     */
    private static final Map<String, Integer> MAIN_MENU_ICONS_MAP = new HashMap<>();

    static {
        // Keys must equal a root child's media id exactly, because getIcon looks them up with a
        // plain map get.
        MAIN_MENU_ICONS_MAP.put("__songs__", AppResources.DrawableIds.SONGS_ICON);
        MAIN_MENU_ICONS_MAP.put("__artists__", AppResources.DrawableIds.ARTISTS_ICON);
        MAIN_MENU_ICONS_MAP.put("__albums__", AppResources.DrawableIds.ALBUMS_ICON);
        MAIN_MENU_ICONS_MAP.put("__playlists__", AppResources.DrawableIds.PLAYLISTS_ICON);
        MAIN_MENU_ICONS_MAP.put("__folder__", AppResources.DrawableIds.FOLDER_ICON);
    }

    /**
     * Static, so the last picked top-level item outlives this view and is shared by all PopupMenu
     * instances. It stays null until onClick or a selectList callback assigns it. Most readers
     * check it for null; selectedNewTopLevelList relies on being called only right after it is
     * assigned.
     */
    private static MediaItem sSelectedMediaItem;

    private MediaBrowserCompat mMediaBrowser;
    private SelectedMenuEntry mSelectedMenuEntry;
    private OnPopupItemClickListener mOnPopupItemClickedListener;
    private ObjectAnimator mBlurrFadeIn;
    private ObjectAnimator mBlurrFadeOut;
    /**
     * Media id of what is playing, passed to MediaIdUtils.matchesMediaCategory against top-level
     * ids to decide which icon and row title show as checked; may be null.
     */
    private String mCurrentPlayingMediaItemKey;
    private ImageView mBlurrBackground;
    /**
     * True only after a browser result has filled the menu, and reset in hideMenu. It is declared
     * volatile so a write is visible to whichever thread reads it next.
     */
    private volatile boolean mIsOpen;
    /**
     * Read once in init from the resource configuration; dispatchKeyEvent uses it to swap the
     * left/right mapping of the D-pad keys.
     */
    private boolean mIsRTL;

    /**
     * Every constructor ends with init, so the transition listener and popup style are in place
     * however the view is created.
     */
    public PopupMenu(Context context) {
        super(context);
        init();
    }

    public PopupMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PopupMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PopupMenu(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Returns the icon of a top level media id, 0 (no icon) for an id without one.
     */
    private static int getIcon(String mediaId) {
        Integer icon = MAIN_MENU_ICONS_MAP.get(mediaId);
        // The explicit null check avoids unboxing a missing map entry, which would throw.
        return icon != null ? icon : 0;
    }

    /**
     * Initializes this {@link ViewGroup}.
     * <p/>
     * This method is typically called from the constructor.
     */
    private void init() {
        // Without a LayoutTransition no startTransition callbacks arrive, so this class never
        // shows or fades the backdrop.
        if (getLayoutTransition() != null) {
            getLayoutTransition().setDuration(ANIMATION_DURATION);
            // Registering this view as the listener is what ties row insertion and removal to the
            // backdrop fades.
            getLayoutTransition().addTransitionListener(this);
        }
        ViewStyler.applyStyle(getContext(), this, AppResources.DrawableIds.POPUP_BACKGROUND);
        // Read once here, unlike setXCoordinate, which queries the view's own layout direction on
        // every call.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            mIsRTL = true;
        }
    }

    /**
     * Initialized this {@link LinearLayout}
     *
     * @param selectedMenuEntry         {@link SelectedMenuEntry} which is the trigger for this popup menu.
     * @param blurrBackground           {@link ImageView} which contains the blurr bitmap.
     * @param onPopupItemClickedlistner {@link OnPopupItemClickListener} used to represent menu clicks.
     */
    public void initView(SelectedMenuEntry selectedMenuEntry, ImageView blurrBackground,
                         OnPopupItemClickListener onPopupItemClickedlistner) {
        // Must be set before any row can be clicked, because onClick calls the listener without a
        // null check when the current selection is clicked again.
        mSelectedMenuEntry = selectedMenuEntry;
        mOnPopupItemClickedListener = onPopupItemClickedlistner;
        mBlurrBackground = blurrBackground;
        // Taps on the backdrop reach onClick, which treats them only as a dismissal.
        mBlurrBackground.setOnClickListener(this);
    }

    /**
     * Initialize this {@link LinearLayout} with {@link MediaBrowserCompat}
     *
     * @param mediaBrowser                         {@link MediaBrowserCompat} to be used here.
     * @param currentPlayingMediaItemKey           Currently playing mediaId.
     * @param isSelectedEntryAtIndexNewlySelected  Whether the top level list is selected anew from the media browser.
     * @param needSubMenuItemCurrentPlayingMediaId Whether the entry of the currently playing item is selected
     *                                             instead of the first one.
     */
    public void initWithMediaBrowser(MediaBrowserCompat mediaBrowser,
                                     String currentPlayingMediaItemKey, boolean isSelectedEntryAtIndexNewlySelected,
                                     boolean needSubMenuItemCurrentPlayingMediaId) {
        mMediaBrowser = mediaBrowser;
        mCurrentPlayingMediaItemKey = currentPlayingMediaItemKey;
        // When the entry is newly selected, an asynchronous root subscription picks
        // sSelectedMediaItem and notifies the listener. Otherwise the existing static selection is
        // only mirrored on the trigger entry, with no listener call.
        if (isSelectedEntryAtIndexNewlySelected) {
            selectList(needSubMenuItemCurrentPlayingMediaId);
        } else if (sSelectedMediaItem != null) {
            // Restores the icon and checked state of a selection kept in the static field, for
            // example when a new PopupMenu instance is set up.
            mSelectedMenuEntry.setImageResource(getIcon(sSelectedMediaItem.getMediaId()));
            if (sSelectedMediaItem.getMediaId() != null) {
                boolean isChecked = MediaIdUtils.matchesMediaCategory(mCurrentPlayingMediaItemKey,
                        sSelectedMediaItem.getMediaId());
                mSelectedMenuEntry.setChecked(isChecked);
            }
        }
    }

    /**
     * Sets the currently playing mediaId.
     *
     * @param currentPlayingMediaItemKey Currently playing mediaId.
     */
    public void setCurrentPlayingMediaItemKey(String currentPlayingMediaItemKey) {
        mCurrentPlayingMediaItemKey = currentPlayingMediaItemKey;
        boolean isChecked = false;
        // A null key or no selection leaves isChecked false, so the trigger entry shows unchecked.
        if (mCurrentPlayingMediaItemKey != null && sSelectedMediaItem != null) {
            isChecked = MediaIdUtils.matchesMediaCategory(mCurrentPlayingMediaItemKey,
                    sSelectedMediaItem.getMediaId());
        }
        // Guards calls made before initView has supplied the trigger entry.
        if (mSelectedMenuEntry != null) {
            mSelectedMenuEntry.setChecked(isChecked);
        }
        // When the playing key is cleared while the popup is open, the rows are removed and
        // rebuilt so each row's check state is recomputed from the null key; showMenu fills them
        // again asynchronously.
        if (null == currentPlayingMediaItemKey && mIsOpen) {
            hideMenu();
            showMenu();
        }
    }

    /**
     * Displays the menu from {@link MediaBrowserCompat}
     */
    public void showMenu() {
        // Positions the popup before rows arrive, using the widths from the last layout pass of
        // this view and the trigger entry.
        setXCoordinate();
        if (mMediaBrowser != null) {
            // Each call makes a new subscription on the root. The result arrives later, and until
            // then any old rows stay in place.
            mMediaBrowser.subscribe(mMediaBrowser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
                // Both onChildrenLoaded variants forward to one handler, so a result is processed
                // the same way whether or not options are supplied.
                @Override
                public void onChildrenLoaded(String parentId, List<MediaItem> children, Bundle options) {
                    handleChildren(parentId, children);
                }

                @Override
                public void onChildrenLoaded(String parentId, List<MediaItem> children) {
                    handleChildren(parentId, children);
                }

                private void handleChildren(String parentId, List<MediaItem> children) {
                    //only handle the result while connected and for the current root.
                    if (mMediaBrowser.isConnected()
                            && parentId.equals(mMediaBrowser.getRoot())) {

                        // Clears earlier rows first so repeated results do not stack duplicates;
                        // hideMenu also sets GONE and clears mIsOpen, both reversed just below.
                        hideMenu();
                        // The same height sizes the row here and, scaled to 90%, its icon in
                        // createNewMenuEntry.
                        int viewHeight = (int) DisplayUtils.getItemHeight();
                        for (MediaItem item : children) {
                            View menuEntry = createNewMenuEntry(item, viewHeight);
                            menuEntry.setOnClickListener(PopupMenu.this);
                            // The tag carries the MediaItem that onClick and setInitialFocus read
                            // back to tell which entry was chosen.
                            menuEntry.setTag(item);
                            // Focusable so key navigation in dispatchKeyEvent and setInitialFocus
                            // can land on the row.
                            menuEntry.setFocusable(true);
                            addView(menuEntry);
                            // Changes the attached row's layout params in place; the layout pass
                            // that addView requests picks up the new height.
                            menuEntry.getLayoutParams().height = viewHeight;
                        }
                        setVisibility(VISIBLE);
                        mIsOpen = true;

                        // Only key-driven (non-touch) use needs a row focused up front.
                        if (!isInTouchMode()) {
                            setInitialFocus();
                        }
                    }//else the media browser callback is outdated.
                }
            });
        }
    }

    /**
     * Sets x coordinate of this {@link ViewGroup}
     */
    private void setXCoordinate() {
        // Without a trigger entry the popup keeps whatever x it already had.
        if (mSelectedMenuEntry != null) {
            if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                View parent = (View) getParent();
                if (parent == null) {
                    return;
                }
                // Mirrors the position for right-to-left layouts. For example, parent 800, popup
                // 200, trigger's parent 300 and trigger 100 give x = 800 - 200 - 300 + 100 = 400.
                // All widths come from the last layout pass, so they read 0 before the first one.
                setX(parent.getWidth()
                        - getWidth()
                        - ((View) mSelectedMenuEntry.getParent()).getWidth()
                        + mSelectedMenuEntry.getWidth());
            } else {
                // In left-to-right layouts the popup's left edge follows the trigger entry's x.
                setX(mSelectedMenuEntry.getX());
            }
        }
    }

    /**
     * Creates a new menu entry view for the given item.
     *
     * @param mediaItem {@link MediaItem} shown by the entry
     * @param height    Item height
     * @return Created {@link View}
     */
    private View createNewMenuEntry(MediaItem mediaItem, int height) {
        // attachToRoot is false, so the row gets layout params generated by this layout but is
        // added only later, by the caller.
        View currentParent = LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.MENU_ENTRY_LAYOUT, this, false);
        CheckableTintableImageView iconView = (CheckableTintableImageView) currentParent.findViewById(AppResources.ViewIds.ICON_VIEW);
        // For example, a height of 100 gives a 90x90 icon; the int cast truncates toward zero.
        int entryDimension = (int) (height * 0.9);
        iconView.getLayoutParams().height = entryDimension;
        iconView.getLayoutParams().width = entryDimension;
        TextView titleView = (TextView) currentParent.findViewById(AppResources.ViewIds.TITLE_VIEW);
        titleView.setText(mediaItem.getDescription().getTitle());
        iconView.setImageResource(getIcon(mediaItem.getMediaId()));
        // A row is checked when the playing id falls in its category; checked rows get the accent
        // title color, the others white.
        boolean isChecked = MediaIdUtils.matchesMediaCategory(mCurrentPlayingMediaItemKey, mediaItem.getMediaId());
        iconView.setChecked(isChecked);
        titleView.setTextColor(ContextCompat.getColor(getContext(), isChecked ? AppResources.ColorIds.ACCENT_COLOR : android.R.color.white));
        return currentParent;
    }

    /**
     * Hides the menu
     */
    public void hideMenu() {
        // Iterates from the end so that each removal does not shift the indexes still to visit.
        // Each removal can start a DISAPPEARING transition, which triggers the backdrop fade-out.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            removeView(getChildAt(i));
        }
        mIsOpen = false;
        setVisibility(GONE);
    }

    /**
     * Sets the initial focus as soon as the menu is displayed.
     */
    public void setInitialFocus() {
        // With no rows there is nothing to focus.
        if (getChildCount() > 0) {
            boolean hasFocus = false;
            if (sSelectedMediaItem != null) {
                // Focuses the first row whose tagged id equals the remembered selection; the loop
                // stops at that match.
                for (int i = 0; i < getChildCount() && !hasFocus; i++) {
                    View currentChild = getChildAt(i);
                    MediaItem currentMediaItem = (MediaItem) currentChild.getTag();
                    if (currentMediaItem != null && currentMediaItem.getMediaId().equals(sSelectedMediaItem.getMediaId())) {
                        currentChild.requestFocus();
                        hasFocus = true;
                    }
                }
            }
            // If there is no selection or no row matches it, the first row gets focus.
            if (!hasFocus) {
                getChildAt(0).requestFocus();
            }
        }
    }


    /**
     * Listener interface used to communicate menu clicks.
     */
    public interface OnPopupItemClickListener {
        /**
         * The already selected {@link MediaItem} was clicked again.
         */
        void onSelectedItemClicked();

        /**
         * New {@link MediaItem} has been selected.
         *
         * @param selectedMedia              Selected {@link MediaItem}
         * @param needSubMenuItemMediaItemId true if the item was selected programmatically, false if
         *                                   it was clicked.
         */
        void onItemSelected(MediaItem selectedMedia, boolean needSubMenuItemMediaItemId);
    }

    /*
     * (non-Javadoc)
	 *
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
    @Override
    public void onClick(View v) {
        // Backdrop taps only dismiss; they change neither the selection nor the listener state.
        if (v.equals(mBlurrBackground)) {
            hideMenu();
        } else {
            // Clicking the current selection again notifies onSelectedItemClicked. Any other row
            // becomes the new static selection and is reported with false, meaning it was clicked.
            if (sSelectedMediaItem != null
                    && ((MediaItem) v.getTag()).getMediaId().equals(sSelectedMediaItem.getMediaId())) {
                mOnPopupItemClickedListener.onSelectedItemClicked();
            } else {
                sSelectedMediaItem = (MediaItem) v.getTag();
                selectedNewTopLevelList(false);
            }
            // Both branches close the popup after the listener has been called.
            hideMenu();
        }
    }

    /**
     * Set the view with newly selected {@link MediaItem}
     * @param requestRootMediaItem Forwarded to {@link OnPopupItemClickListener#onItemSelected}.
     */
    private void selectedNewTopLevelList(boolean requestRootMediaItem) {
        // Requires sSelectedMediaItem to be non-null; both callers assign it just before.
        mSelectedMenuEntry.setImageResource(getIcon(sSelectedMediaItem.getMediaId()));
        boolean isChecked = MediaIdUtils
                .matchesMediaCategory(mCurrentPlayingMediaItemKey, sSelectedMediaItem.getMediaId());
        mSelectedMenuEntry.setChecked(isChecked);
        // The listener may still be unset if initView was called with null.
        if (mOnPopupItemClickedListener != null) {
            mOnPopupItemClickedListener.onItemSelected(sSelectedMediaItem, requestRootMediaItem);
        }
    }

    /**
     * Select menu entry
     *
     * @param requestRootMediaItem Whether the entry of the currently playing item is selected instead of the
     *                             first one.
     */
    private void selectList(boolean requestRootMediaItem) {
        // Without a browser nothing is selected and no callback fires.
        if (mMediaBrowser != null) {
            mMediaBrowser.subscribe(mMediaBrowser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(String parentId, List<MediaItem> children, Bundle options) {
                    handleChildren(parentId, children);
                }

                @Override
                public void onChildrenLoaded(String parentId, List<MediaItem> children) {
                    handleChildren(parentId, children);
                }

                private void handleChildren(String parentId, List<MediaItem> children) {
                    if (mMediaBrowser.isConnected()
                            && parentId.equals(mMediaBrowser.getRoot())) {
                        // Scans every child and keeps the last one whose category matches the
                        // playing id. If none matches, the previous selection stays and is
                        // reported again.
                        if (requestRootMediaItem) {
                            for (MediaItem item : children) {
                                String mediaId = item.getMediaId();
                                if (mediaId != null
                                        && MediaIdUtils.matchesMediaCategory(mCurrentPlayingMediaItemKey,
                                        mediaId)) {
                                    sSelectedMediaItem = item;
                                }
                            }
                        } else {
                            // Otherwise the first root child becomes the selection.
                            sSelectedMediaItem = children.get(0);
                        }
                        // Always passes true, which tells the listener the selection was made in
                        // code rather than by a click.
                        selectedNewTopLevelList(true);
                    }
                }
            });
        }
    }

    /**
     * Selects the menu entry for item that is currently playing
     */
    public void selectCurrentPlayingMenuEntry() {
        selectList(true);
    }

    @Override
    public void startTransition(LayoutTransition layoutTransition, ViewGroup viewGroup, View view, int type) {
        // Without a backdrop from initView, transitions animate only the rows.
        if (mBlurrBackground != null) {
            // Row insertion fades the backdrop in. A fade-in that is already running is left
            // alone, so several rows added in one pass start only one animator.
            if (type == LayoutTransition.APPEARING || type == LayoutTransition.CHANGE_APPEARING) {
                if (mBlurrFadeIn == null || !mBlurrFadeIn.isStarted()) {
                    mBlurrBackground.setVisibility(View.VISIBLE);
                    mBlurrBackground.setClickable(true);
                    // Fades alpha from 0 to 1 after making the backdrop visible and clickable, so
                    // a tap on it closes the menu.
                    mBlurrFadeIn = ObjectAnimator.ofFloat(mBlurrBackground, "alpha", 0.0f, 1.0f);
                    mBlurrFadeIn.setDuration(ANIMATION_DURATION);
                    mBlurrFadeIn.start();
                }
            }
            // Row removal fades the backdrop out, also only once while a fade-out is running.
            if (type == LayoutTransition.DISAPPEARING || type == LayoutTransition.CHANGE_DISAPPEARING) {
                if (mBlurrFadeOut == null || !mBlurrFadeOut.isStarted()) {
                    mBlurrFadeOut = ObjectAnimator.ofFloat(mBlurrBackground, "alpha", 1.0f, 0.0f);
                    mBlurrFadeOut.setDuration(ANIMATION_DURATION);
                    mBlurrFadeOut.addListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animator) {
                            // Starting a fade-out cancels a running fade-in so the two never drive
                            // alpha at the same time.
                            if (mBlurrFadeIn != null && mBlurrFadeIn.isStarted()) {
                                mBlurrFadeIn.cancel();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // Ending and cancelling both hide the backdrop and stop it from
                            // catching taps.
                            mBlurrBackground.setVisibility(View.GONE);
                            mBlurrBackground.setClickable(false);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            mBlurrBackground.setVisibility(View.GONE);
                            mBlurrBackground.setClickable(false);
                        }
                    });
                    mBlurrFadeOut.start();
                }
            }
        }
    }

    @Override
    public void endTransition(LayoutTransition layoutTransition, ViewGroup viewGroup, View view, int type) {
        // Drops finished animators so the next transition creates fresh ones; running ones are
        // kept so the isStarted checks in startTransition still skip duplicates.
        if (mBlurrFadeIn != null && !mBlurrFadeIn.isStarted()) {
            mBlurrFadeIn = null;
        }
        if (mBlurrFadeOut != null && !mBlurrFadeOut.isStarted()) {
            mBlurrFadeOut = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean consumedKey = false;
        // ENTER on a focused row acts like a tap: key down shows it pressed, key up clicks it
        // through onClick.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            View focusedView = findFocus();
            // Only direct rows are handled; focus anywhere else falls through to the default
            // dispatch.
            if (focusedView != null && focusedView.getParent() == this) {
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        focusedView.setPressed(true);
                        break;
                    case KeyEvent.ACTION_UP:
                        focusedView.callOnClick();
                        break;
                    // non-standard key action
                    case 2000:
                        focusedView.setPressed(false);
                        break;
                    default:
                        break;
                }
                // Any ENTER event with a focused row is consumed, whatever its action.
                consumedKey = true;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
                || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN
                || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
                // non-standard navigation key codes
                || event.getKeyCode() == 1003
                || event.getKeyCode() == 1002
                || event.getKeyCode() == 1001
                || event.getKeyCode() == 1000) {

            // Horizontal keys are resolved first and then turned into vertical moves below,
            // because the rows are stacked vertically.
            int direction;
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case 1000:
                case 1002:
                    direction = View.FOCUS_LEFT;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case 1001:
                case 1003:
                    direction = View.FOCUS_RIGHT;
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    direction = View.FOCUS_UP;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    direction = View.FOCUS_DOWN;
                    break;
                default:
                    direction = -1;
                    break;
            }
            // Only ACTION_DOWN moves focus and consumes the key; other actions of these keys fall
            // through to super.
            if (event.getAction() == KeyEvent.ACTION_DOWN && direction != -1) {
                // In RTL, D-pad left moves down and right moves up. Codes 1000 to 1003 always take
                // the other branch, so they keep the left-to-right mapping even in RTL.
                if (mIsRTL && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || event.getKeyCode() == KeyEvent
                        .KEYCODE_DPAD_RIGHT)) {
                    switch (direction) {
                        case View.FOCUS_LEFT:
                            direction = View.FOCUS_DOWN;
                            break;
                        case View.FOCUS_RIGHT:
                            direction = View.FOCUS_UP;
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (direction) {
                        case View.FOCUS_LEFT:
                            direction = View.FOCUS_UP;
                            break;
                        case View.FOCUS_RIGHT:
                            direction = View.FOCUS_DOWN;
                            break;
                        default:
                            break;
                    }
                }
                // Search starts from the current focus. A result outside this layout is ignored,
                // yet the key is still consumed, so key navigation does not move focus out of the
                // popup from here.
                View newlyFocusedView = focusSearch(findFocus(), direction);
                if (newlyFocusedView != null && newlyFocusedView.getParent() == this) {
                    newlyFocusedView.requestFocus();
                }
                consumedKey = true;
            }
        }

        // Unhandled keys go through the normal dispatch.
        return consumedKey ? consumedKey : super.dispatchKeyEvent(event);
    }
}
