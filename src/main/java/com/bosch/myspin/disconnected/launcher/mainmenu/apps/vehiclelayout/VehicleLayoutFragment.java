/*
 * Shows the app list as a pager of grid pages and lets the user reorder apps by drag and drop.
 * Each page the adapter creates is bound to its slice of the shared AppOrderManager list and
 * receives the single DragItem. That DragItem carries the dragged app from the source page to the
 * drop target, and commitDrop moves, saves and rebuilds the pages. While an item is dragged over
 * the left or right scroll area, a Timer turns pages one at a time. App list events rebuild the
 * model at once, or are deferred while a dragged drawable is held.
 */
package com.bosch.myspin.disconnected.launcher.mainmenu.apps.vehiclelayout;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.DragEvent;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.myspin.disconnected.ResourceIds.IdRes;
import com.bosch.myspin.disconnected.ResourceIds.LayoutRes;
import com.bosch.myspin.disconnected.launcher.RegionWhitelistManager;
import com.bosch.myspin.disconnected.launcher.mainmenu.apps.appslist.AppsListListener;
import com.bosch.myspin.keyboardlib.AppOrderManager;
import com.bosch.myspin.keyboardlib.WrappedKeyboardException;
import com.bosch.myspin.launcherlib.AppRepository;
import com.bosch.myspin.launcherlib.LauncherManager;
import com.bosch.myspin.launchershared.indicator.VehicleLayoutPageIndicator;
import com.bosch.myspin.myspinui.UiSettings;

import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

/**
 * Fragment for displaying vehicle layout
 */
public final class VehicleLayoutFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnDragListener, AppRepository.AppListEventListener {
    private ViewPager mPager;
    private VehiclePagerAdapter mPagerAdapter;
    private AppOrderManager mAppsModel;
    private VehicleLayoutPageIndicator mPageIndicator;
    private Context mContext;
    private DragItem mDragItem;
    /**
     * Adapter page count; recomputed by updatePageCount and raised by one in addPage while a drag
     * is in progress.
     */
    private int mPageCount = 1;
    private View mLeftIndicatorView;
    private View mRightIndicatorView;
    private View mLeftArrowView;
    private View mRightArrowView;
    /**
     * Net pages turned by auto scroll in the current drag, positive forward and negative back;
     * held within ±10 and reset on drag end.
     */
    private int mScrollOffset;
    /**
     * A cancelled Timer cannot schedule again, so onDrag replaces it after every cancel.
     */
    private Timer mScrollTimer = new Timer();
    private boolean mDragging;
    private PageListener mPageListener;
    /**
     * Tells the page indicator to animate a page count change; set by addPage and cleared when the
     * drag ends on the left scroll area.
     */
    private boolean mPageCountChanged;
    /**
     * Set when an app list event arrives during a drag; cleared at the start of refreshApps.
     */
    private boolean mRefreshPending;
    private AppsListListener mAppsListListener;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // updatePageCount, addPage and instantiateItem do nothing or return null while this is
        // null.
        mContext = context;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // inflate layout for vehicle apps array
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(LayoutRes.fragment_vehicle_layout, container, false);

        mAppsModel = new AppOrderManager(mContext);
        mPager = (ViewPager)rootView.findViewById(IdRes.vehicle_layout_pager);

        mPagerAdapter = new VehiclePagerAdapter();
        mPager.setAdapter(mPagerAdapter);
        // Keeps up to 20 pages on each side of the current one instantiated, so their views and
        // drag listeners stay alive while pages are turned.
        mPager.setOffscreenPageLimit(20);
        mPager.addOnPageChangeListener(this);
        mPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // change state of the listener, while swapping
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // Assumes setAppsListListener was called before the first touch on the pager.
                    mAppsListListener.setSettled(false);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    mAppsListListener.setSettled(true);
                }

                // allow receiving the rest of the touch event by the view
                return false;
            }
        });

        // check if RTL is being used
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            // mirror paged view
            mPager.setRotationY(180f);
        }

        mPageIndicator = (VehicleLayoutPageIndicator)rootView.findViewById(IdRes.vehicle_layout_page_indicator);
        mDragItem = new DragItem();
        mLeftIndicatorView = rootView.findViewById(IdRes.left_scroll_area);
        mRightIndicatorView = rootView.findViewById(IdRes.right_scroll_area);
        mLeftIndicatorView.setOnDragListener(this);
        mRightIndicatorView.setOnDragListener(this);
        mLeftArrowView = rootView.findViewById(IdRes.left_scroll_arrow);
        mRightArrowView = rootView.findViewById(IdRes.right_scroll_arrow);
        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Registers for app list events only while resumed; onPause removes the listener. If
            // the region is not set, the error is logged and refreshApps still runs.
            LauncherManager.getInstance().getLauncher().getAppList().addListener(this);
        } catch (WrappedKeyboardException e) {
            Log.e("MySpin:VehLayFrag", "Region not set, but trying to request apps.", e);
        }
        // Reloads on every resume so that changes made while paused are shown.
        refreshApps();
    }

    @Override
    public void onPause() {
        try {
            LauncherManager.getInstance().getLauncher().getAppList().removeListener(this);
        } catch (WrappedKeyboardException e) {
            Log.e("MySpin:VehLayFrag", "Region not set, but trying to request apps.", e);
        }
        super.onPause();
    }

    /**
     * Set listener for content changes in the {@link AppsListListener}.
     * There can be only one listener at a time.
     *
     * @param listener the apps list listener.
     */
    public void setAppsListListener(AppsListListener listener) {
        mAppsListListener = listener;
    }

    /**
     * Helper class for maintaining drag item state for
     * {@link VehiclePagerAdapter} and {@link VehicleLayoutPage} transactions
     */
    final class DragItem {
        private int mDragPosition = -1;
        private String mDragLabel;
        private Drawable mDragDrawable;

        /**
         * Position is the absolute index in the app list, not the slot on the page.
         */
        final void setPending(int position, Drawable drawable, String label) {
            this.mDragPosition = position;
            this.mDragLabel = label;
            this.mDragDrawable = drawable;
        }

        /**
         * Moves the app from the stored drag position to the target index, persists the order,
         * then rebuilds every page from the model.
         */
        final void commitDrop(int targetLocation) {
            mAppsModel.moveApp(mDragPosition, targetLocation);
            mAppsModel.saveApps();
            refreshAdapter();
            mPageIndicator.update(mPageCount, mPager.getCurrentItem(), false);
        }

        /**
         * Adds an empty trailing page at drag start so an app can be dropped after the last page;
         * updatePageCount later recomputes the real count.
         */
        final void addPage() {
            if(mContext != null) {
                mPageCount++;
                mPagerAdapter.notifyDataSetChanged();
                mPageCountChanged = true;
                mPageIndicator.update(mPageCount, mPager.getCurrentItem(), mPageCountChanged);
            }
        }

        /**
         * Called by a page that refused a drop, so a deferred app list refresh still runs.
         */
        final void refreshIfNeeded() {
            if (mRefreshPending) {
                refreshApps();
            }
        }

        final boolean isNotRefreshing() {
            return !mRefreshPending;
        }

        int getPosition() {
            return mDragPosition;
        }

        Drawable getDrawable() {
            return mDragDrawable;
        }

        String getLabel() {
            return mDragLabel;
        }

        boolean hasDrawable() {
            return mDragDrawable != null;
        }
    }

    private void updatePageCount() {
        if (mContext != null) {
            // Dividing by a double keeps the fraction for ceil: 17 apps with 8 cells per page give
            // ceil(2.125) = 3 pages. An empty list gives 0 pages.
            double appsPerPage = UiSettings.createGridLayout().getCellCount(mContext);
            mPageCount = (int)Math.ceil(mAppsModel.getAppList().size() / appsPerPage);
            mPagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onEvent(AppRepository.AppListEventType eventType) {
        // A held drawable means a drag is in progress, and rebuilding the pages now would remove
        // the drag source, so the refresh is deferred.
        if (!mDragItem.hasDrawable()) {
            refreshApps();
        } else {
            mRefreshPending = true;
        }
    }

    private void refreshApps() {
        mRefreshPending = false;

        final AppRepository appRepository = RegionWhitelistManager.getInstance().getLauncherService();
        if (appRepository == null) {
            // mRefreshPending is already cleared here, so a missing repository drops the deferred
            // refresh.
            return;
        }
        mAppsModel.setApps(appRepository.getAllApps());
        mAppsModel.saveApps();

        // Update UI in UI thread after we refresh the apps in our model
        final Handler uiThreadHandler = new Handler(Looper.getMainLooper());

        // Posted to the main looper so the adapter and indicator are changed on the UI thread,
        // whatever thread calls this.
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                    refreshAdapter();
                    mPageIndicator.update(mPageCount, mPager.getCurrentItem(), false);
                }
        });
    }

    @Override
    public boolean onDrag(final View v, final DragEvent event) {
        if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
            // show right arrow
            mRightArrowView.setVisibility(View.VISIBLE);
            // There is nowhere to scroll back to from the first page.
            if (mPager.getCurrentItem() != 0) {
                // show left arrow
                mLeftArrowView.setVisibility(View.VISIBLE);
            }
            mRightArrowView.setAlpha(0.5f);
            mLeftArrowView.setAlpha(0.5f);
            mDragging = true;
            return true;
        }
        if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
            // Entering the right area schedules a forward page turn after 900 ms, unless 10
            // forward turns have already happened in this drag.
            if (v.equals(mRightIndicatorView) && mScrollOffset < 10) {
                // turn on right arrow
                mRightArrowView.setAlpha(1f);
                mScrollTimer.schedule(scheduleScroll(true), 900);
            }
            if (v.equals(mLeftIndicatorView) && mScrollOffset > -10) {
                // turn on left arrow
                mLeftArrowView.setAlpha(1f);
                mScrollTimer.schedule(scheduleScroll(false), 900);
            }
        }
        if (event.getAction() == DragEvent.ACTION_DRAG_EXITED || event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
            // Stops any pending page turn when the drag leaves an area or ends; the Timer must be
            // replaced because it cannot be reused after cancel.
            mScrollTimer.cancel();
            mScrollTimer = new Timer();
        }

        if (event.getAction() == DragEvent.ACTION_DRAG_EXITED) {
            // reset arrows to default alpha
            mRightArrowView.setAlpha(0.5f);
            mLeftArrowView.setAlpha(0.5f);
        }

        if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
            mDragging = false;
            mScrollOffset = 0;
            mRightArrowView.setVisibility(View.INVISIBLE);
            mLeftArrowView.setVisibility(View.INVISIBLE);
            // Both scroll areas returned true on drag start, so both receive DRAG_ENDED; the reset
            // is limited to the left view so it runs once.
            if (v.equals(mLeftIndicatorView)) {
                //hide page animation
                mPageCountChanged = false;
                if (!event.getResult()) {
                    // A failed drop leaves the page added by addPage, so the count is recomputed
                    // from the model; on success commitDrop has already rebuilt the pages.
                    updatePageCount();
                }
                mPageIndicator.update(mPageCount, mPager.getCurrentItem(), false);
            }
        }
        // drops are not accepted by the scroll areas
        return event.getAction() != DragEvent.ACTION_DROP;
    }

    /**
     * Each task turns one page on the UI thread and reschedules itself until the edge or the ±10
     * limit. Example: on page 2 of 3, a forward request for 3 is clamped to 2, the values differ,
     * and the chain stops without scrolling.
     */
    private TimerTask scheduleScroll(final boolean forward) {
        return new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on a background thread; this skips the turn if the fragment is
                // detached or the activity is finishing.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (forward) {
                                int requested = mPager.getCurrentItem() + 1;
                                int verified = Math.min(requested, mPageCount - 1);

                                if (verified == requested) {
                                    mScrollOffset++;
                                    // set pager to new item
                                    mPager.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                                    mPager.setCurrentItem(verified, true);
                                    if (mScrollOffset < 10) {
                                        mScrollTimer.schedule(scheduleScroll(true), 900);
                                    }
                                }

                            } else {
                                int requested = mPager.getCurrentItem() - 1;
                                int verified = Math.max(requested, 0);

                                if (verified == requested) {
                                    mScrollOffset--;
                                    // set pager to new item
                                    mPager.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                                    mPager.setCurrentItem(verified, true);
                                    if (mScrollOffset > -10) {
                                        mScrollTimer.schedule(scheduleScroll(false), 900);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        };
    }


    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mPageIndicator.update(mPageCount, position, mPageCountChanged);
        if (mDragging) {
            // While dragging, the right arrow hides on the last page or after 10 forward turns;
            // the left arrow follows the same rule for the first page and -10.
            if (mScrollOffset < 10 && mPager.getCurrentItem() != (mPageCount - 1)) {
                mRightArrowView.setVisibility(View.VISIBLE);
            } else {
                mRightArrowView.setVisibility(View.INVISIBLE);
            }

            if (mScrollOffset > -10 && mPager.getCurrentItem() != 0) {
                mLeftArrowView.setVisibility(View.VISIBLE);
            } else {
                mLeftArrowView.setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        // The page listener is refreshed only once the pager has settled, not during a swipe.
        if (mPageListener != null && state == ViewPager.SCROLL_STATE_IDLE) {
            mPageListener.refresh();
        }
    }


    private final class VehiclePagerAdapter extends PagerAdapter {
        /**
         * Maps each live page view to its page index; the keys are weak, so entries for discarded
         * views can be collected.
         */
        private final WeakHashMap<Object, Integer> mPageTags = new WeakHashMap<>();

        @Override
        public int getCount() {
            return mPageCount;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            mPageTags.remove(object);
            container.removeView((View)object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages whose index is at or past the current count return POSITION_NONE, so the pager
            // destroys them when the count shrinks; all other pages keep their position.
            if (mPageTags.containsKey(object) && mPageTags.get(object) >= mPageCount) {
                return POSITION_NONE;
            } else {
                return super.getItemPosition(object);
            }
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            // Each page object returned by instantiateItem is the page view itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            if (mContext != null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);

                VehicleLayoutPage pageLayout = (VehicleLayoutPage)inflater.inflate(
                        LayoutRes.vehicle_layout_page,
                        container,
                        false);

                // Each page gets the touch listener, its slice of the model and the shared
                // DragItem before it is added to the pager.
                pageLayout.setAppsListListener(mAppsListListener);
                pageLayout.bindPage(position, mAppsModel);
                pageLayout.setDragState(mDragItem);
                container.addView(pageLayout);

                mPageTags.put(pageLayout, position);
                return pageLayout;
            } else {
                return null;
            }
        }
    }

    /**
     * Setter for the PageListener.
     *
     * @param pageListener the page listener.
     */
    public void setPageListener(PageListener pageListener) {
        this.mPageListener = pageListener;
    }

    /**
     * Method to refresh the adapter and show changes in the app.
     */
    private void refreshAdapter() {
        // A new adapter makes the pager re-create and rebind every page from the model. The
        // current item is saved first because setAdapter starts the pager over at the first page.
        mPagerAdapter = new VehiclePagerAdapter();
        int currentItem = mPager.getCurrentItem();
        mPager.setAdapter(mPagerAdapter);
        mPager.setCurrentItem(currentItem);
        // The page count is recomputed after the adapter is installed, so the trailing page from
        // addPage disappears if the model does not fill it.
        updatePageCount();

        // Update UI in UI thread after we finished refreshing the apps in our model
        final Handler uiThreadHandler = new Handler(Looper.getMainLooper());

        // The page listener refresh is posted so it runs after the rebuilt pages have been set up.
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {

                if (mPageListener != null) {
                    mPageListener.refresh();
                }

            }
        });
    }
}
