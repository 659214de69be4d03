package com.bosch.myspin.disconnected.launcher.mainmenu.apps.vehiclelayout;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.myspin.disconnected.ResourceIds.DrawableRes;
import com.bosch.myspin.disconnected.ResourceIds.FontRes;
import com.bosch.myspin.disconnected.ResourceIds.IdRes;
import com.bosch.myspin.disconnected.ResourceIds.LayoutRes;
import com.bosch.myspin.disconnected.launcher.mainmenu.apps.appslist.AppsListListener;
import com.bosch.myspin.keyboardlib.AppIconProvider;
import com.bosch.myspin.keyboardlib.MetadataUtils;
import com.bosch.myspin.keyboardlib.AppLaunchClickListener;
import com.bosch.myspin.keyboardlib.AppOrderManager;
import com.bosch.myspin.keyboardlib.TextFormatter;
import com.bosch.myspin.keyboardlib.Typefaces;
import com.bosch.myspin.launcherlib.AppInfo;
import com.bosch.myspin.myspinui.UiSettings;

import java.util.List;

/**
 * Page layout for vehicle apps.
 * Handles drag and drop feature for {@link VehicleLayoutFragment}
 */
public final class VehicleLayoutPage extends RelativeLayout implements View.OnDragListener, View.OnLongClickListener {
    /**
     * Slots per row. mColumnCount below is used as the number of rows: only a value of 2 or more
     * fills the second row, and a page holds mColumnCount * mItemsPerRow slots.
     */
    private int mItemsPerRow = 1;
    private LinearLayout mFirstRow;
    private LinearLayout mSecondRow;
    private int mColumnCount;
    private int mCurrentPosition;
    private LinearLayout mDragSourceView;
    private VehicleLayoutFragment.DragItem mDragState;
    private boolean mIsRtlUsed;
    private AppsListListener mAppsListListener;

    public VehicleLayoutPage(final Context context) {
        super(context);
        init(context);
    }

    public VehicleLayoutPage(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VehicleLayoutPage(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Set the listener for the {@link AppsListListener}
     * @param appsListListener the apps list listener
     */
    public void setAppsListListener(AppsListListener appsListListener) {
        mAppsListListener = appsListListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While the listener reports NOT_NORMALIZED, every gesture is intercepted, so app items
        // get no clicks or long presses.
        if (mAppsListListener != null) {
            // change state of the listener, while swapping
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mAppsListListener.setSettled(false);
            } else if (ev.getActionMasked() == MotionEvent.ACTION_UP
                    || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                mAppsListListener.setSettled(true);
            }

            if (mAppsListListener.getState().equals(AppsListListener.State.NOT_NORMALIZED)) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mAppsListListener != null) {
            // Not consuming the event here means this page does not handle the gesture either
            // while NOT_NORMALIZED.
            if (mAppsListListener.getState().equals(AppsListListener.State.NOT_NORMALIZED)) {
                return false;
            }
        }

        return super.onTouchEvent(ev);
    }

    private void init(final Context context) {
        // initialize items per row
        mItemsPerRow = UiSettings.createGridLayout().getColumns(context);
        // The pager is also rotated 180 degrees in RTL. Rotating each page again cancels that out
        // for the content, so only the page order is mirrored.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            mIsRtlUsed = true;
            setRotationY(180f);
        }
    }

    @Override
    protected void onFinishInflate() {
        // fill rows with item_vehicle_app layouts
        // get number of rows for apps order
        super.onFinishInflate();
        // Runs after the constructor's init, so mItemsPerRow is already set when the rows are
        // filled.
        mColumnCount = UiSettings.createGridLayout().getRows(getContext());

        mFirstRow = (LinearLayout)findViewById(IdRes.vehicle_apps_first_row);
        fillRow(mFirstRow);

        // check if the order option has more than one row and fill with item_vehicle_app if needed
        if (mColumnCount >= 2) {
            mSecondRow = (LinearLayout)findViewById(IdRes.vehicle_apps_second_row);
            fillRow(mSecondRow);
        }

        // update layout after changes
        requestLayout();
    }

    /**
     * Fills the row with empty slots. Every slot listens for drags, empty ones included, so apps
     * can be dropped on them.
     */
    private void fillRow(final LinearLayout row) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // add one item view per slot in the row
        for (int i = 0; i < mItemsPerRow; i++) {
            View vehicleApp = inflater.inflate(LayoutRes.item_vehicle_app, row, false);
            ((TextView)vehicleApp.findViewById(IdRes.vehicle_app_name)).setTypeface(Typefaces.getTypeface(getContext(), FontRes.app_name_font));
            vehicleApp.setOnDragListener(this);
            row.addView(vehicleApp);
        }
    }


    /**
     * Binds the apps of the given page to the item views.
     *
     * @param position the index of the page.
     * @param appsModel the {@link AppOrderManager}.
     */
    public void bindPage(final int position, final AppOrderManager appsModel) {
        // Worked example with 5 slots per row and 2 rows: slot 7 of page 2 shows app 2*5*2+7 = 27
        // and sits in the second row at child 7-5 = 2. Slots beyond the list or holding null keep
        // their empty template and get no click listeners.
        mCurrentPosition = position;

        // get list of apps
        List<AppInfo> apps = appsModel.getAppList();

        // for every available space on page
        for (int i = 0; i < mColumnCount * mItemsPerRow; i++) {

            // compute get position of the app
            int absolutePosition = mCurrentPosition * mItemsPerRow * mColumnCount + i;

            // check if there is an app for this slot
            if (absolutePosition < apps.size()) {
                AppInfo app = apps.get(absolutePosition);
                if (app != null) {

                    Drawable icon = AppIconProvider.getAppIcon(app, getContext());

                    ViewGroup item;

                    // choose row, which contains specified item
                    if (i / mItemsPerRow == 0) {
                        // first row
                        item = (ViewGroup)mFirstRow.getChildAt(i);
                    } else {
                        // second row
                        item = (ViewGroup)mSecondRow.getChildAt(i - mItemsPerRow);
                    }

                    item.setOnLongClickListener(this);
                    item.setOnClickListener(new AppLaunchClickListener(getContext(), app));

                    ImageView iconView = (ImageView)item.findViewById(IdRes.vehicle_app_icon);
                    iconView.setImageDrawable(icon);

                    TextView nameView = (TextView)item.findViewById(IdRes.vehicle_app_name);
                    String name = MetadataUtils.resolveTitle(app.getMetadata(), app.getPackageName());

                    nameView.setText(TextFormatter.getInstance().format(name));
                }
            }
        }
    }

    /**
     * Set the object for drag feature. Will store common data for source and target page.
     * @param dragItem the data object used during drag feature
     */
    public void setDragState(final VehicleLayoutFragment.DragItem dragItem) {
        mDragState = dragItem;
    }

    @Override
    public boolean onLongClick(final View v) {
        // check if v is from vehicle apps array

        if (v instanceof LinearLayout && v.getId() == IdRes.vehicle_app_item) {

            // it's the drag source
            mDragSourceView = (LinearLayout)v;

            // start drag, get data form the view
            ImageView iconView = (ImageView)v.findViewById(IdRes.vehicle_app_icon);
            TextView nameView = (TextView)v.findViewById(IdRes.vehicle_app_name);
            Drawable icon = iconView.getDrawable();
            String name = nameView.getText().toString();

            // shadow builder that enlarges the dragged view
            DragShadowBuilder dragShadow = new DragShadowBuilder(v) {
                @Override
                public void onProvideShadowMetrics(final Point outShadowSize, final Point outShadowTouchPoint) {
                    // The size is an int, so *= 1.1f truncates: a 105 by 120 view gives a 115 by
                    // 132 shadow with its touch point at 57, 66.
                    super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);
                    // make shadow a little bigger
                    outShadowSize.x *= 1.1f;
                    outShadowSize.y *= 1.1f;
                    // set shadow coordinates in the middle of the view
                    outShadowTouchPoint.x = (int)(outShadowSize.x / 2.0f);
                    outShadowTouchPoint.y = (int)(outShadowSize.y / 2.0f);
                }

                @Override
                public void onDrawShadow(final Canvas canvas) {
                    // make shadow a little bigger
                    canvas.scale(1.1f, 1.1f);
                    // The canvas is scaled to match the enlarged size reported above.
                    super.onDrawShadow(canvas);
                }
            };

            // addPage runs before startDrag so the extra page exists while dragging. The stored
            // index is absolute, and the view itself is the local state. The source slot is then
            // blanked to show the app as lifted; the drag end restores it if the drop fails.
            mDragState.addPage();
            v.startDrag(null, dragShadow, v, 0);
            mDragState.setPending(indexOfItem(v), icon, name);

            // delete app on source position
            iconView.setImageDrawable(ContextCompat.getDrawable(getContext(), DrawableRes.empty_app_slot));
            nameView.setText("");
            return true;
        }
        return false;
    }

    @Override
    public boolean onDrag(final View v, final DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Accepting every drag start is what makes each slot receive the later drop and
                // drag-end events.
                return true;

            case DragEvent.ACTION_DROP:
                // drop only while no refresh is pending
                int position = indexOfItem(v);
                // Requires a recorded source, a slot on this page and no pending region refresh.
                // An occupied target is animated aside first; an empty one commits at once.
                if (mDragState.getPosition() >= 0 && position >= 0 && mDragState.isNotRefreshing()) {
                    // check if drop target holds an app
                    if (v.findViewById(IdRes.vehicle_app_name) != null
                            && ((TextView)v.findViewById(IdRes.vehicle_app_name)).getText().length() != 0) {
                        // animate drop
                        animateDrop(v, position);
                    } else {
                        // move the app and save the new order
                        mDragState.commitDrop(position);
                    }
                    return true;
                } else {
                    // run a pending refresh if needed
                    mDragState.refreshIfNeeded();
                    // A rejected drop makes the drag result false, so the source slot is restored
                    // on drag end.
                    return false;
                }

            case DragEvent.ACTION_DRAG_ENDED:
                // restore the source item if the drop failed or a refresh is pending
                if (!event.getResult() || !mDragState.isNotRefreshing()) {
                    // Every slot receives the drag end. Only this page's source slot restores
                    // itself from the recorded icon and label, and it is forgotten afterwards.
                    if (mDragState.getDrawable() != null && mDragState.getLabel() != null) {
                        if (v.equals(mDragSourceView)) {
                            // restore source
                            ImageView iconView = (ImageView)mDragSourceView.findViewById(IdRes.vehicle_app_icon);
                            iconView.setImageDrawable(mDragState.getDrawable());
                            String label = mDragState.getLabel();

                            label = TextFormatter.getInstance().format(label);

                            TextView nameView = (TextView)mDragSourceView.findViewById(IdRes.vehicle_app_name);
                            nameView.setText(label);
                            mDragSourceView = null;
                        }
                    }
                }
        }
        // Also reached after the drag-end case, which falls through the switch.
        return false;
    }

    /**
     * Animates dropping of models
     * @param view View that is currently being animated
     * @param targetIndex target position in pager after drop
     */
    private void animateDrop(final View view, final int targetIndex) {
        // add the vehicle template at target location
        insertItem(targetIndex);
        // Adding to the overlay takes the view out of its row. The template inserted just before
        // takes its place while the old view moves above the page.
        getOverlay().add(view);

        int sourceIndex = mDragState.getPosition();
        // With 5 per row and 2 rows, source index 23 lies on page 23/10 = 2.
        int sourcePage = sourceIndex / (mItemsPerRow * mColumnCount);

        ObjectAnimator verticalAnimator = createVerticalAnimator(view, sourcePage);
        ObjectAnimator horizontalAnimator = createHorizontalAnimator(view, sourcePage);

        final AnimatorSet animators = new AnimatorSet();
        horizontalAnimator.setDuration(400);
        verticalAnimator.setDuration(400);
        animators.playTogether(verticalAnimator, horizontalAnimator);

        animators.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(final Animator animation) {
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                // The new order is committed only when the animation finishes. A cancelled
                // animation removes the view without committing.
                getOverlay().remove(view);
                // move the app and save the new order
                mDragState.commitDrop(targetIndex);
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
                getOverlay().remove(view);
            }
        });

        // start
        animators.start();
    }


    /**
     * Handles vertical animation towards the source view.
     * @param view the view to be animated
     * @param sourcePage page number of the dragged item
     * @return vertical animator that animates the onDrop
     */
    private ObjectAnimator createVerticalAnimator(final View view, final int sourcePage) {
        ObjectAnimator vertical;
        // Same page: aim at the source slot, whose Y is relative to its row, so the second row's Y
        // is added when the source is there. Other page: aim at the first row's bottom edge.
        if (sourcePage == mCurrentPosition) {
            // we stay on the same page, animate to source
            if (mColumnCount > 1) {
                float yOffset = 0f;
                if ((indexOfItem(mDragSourceView) / mItemsPerRow) % mColumnCount == 1) {
                    yOffset = mSecondRow.getY();
                }
                vertical = ObjectAnimator.ofFloat(view, "translationY", mDragSourceView.getY() - view.getY() + yOffset);
            } else {
                vertical = ObjectAnimator.ofFloat(view, "translationY", 0f);
            }
        } else {
            vertical = ObjectAnimator.ofFloat(view, "translationY",  mFirstRow.getHeight() - view.getY() - view.getHeight() / 2);
        }
        return vertical;
    }

    /**
     * Handles horizontal animation towards the source view or off the page
     * @param view the view to be animated
     * @param sourcePage page number of the dragged item
     * @return horizontal animator that animates the onDrop
     */
    private ObjectAnimator createHorizontalAnimator(final View view, final int sourcePage) {
        ObjectAnimator horizontal;
        // Same page: aim at the source slot. Other page: slide off the side facing the source
        // page; in RTL the page is mirrored, so the sides swap.
        if (sourcePage == mCurrentPosition) {
            // same page: animate towards the source view
            float xOffset = ((LayoutParams) mFirstRow.getLayoutParams()).leftMargin;
            horizontal = ObjectAnimator.ofFloat(view, "translationX", mDragSourceView.getX() - (view.getX() - xOffset));

        } else {
            if ((!mIsRtlUsed && sourcePage > mCurrentPosition) || (mIsRtlUsed && sourcePage < mCurrentPosition)) {
                horizontal = ObjectAnimator.ofFloat(view, "translationX", getWidth() - view.getX());
            } else {
                horizontal = ObjectAnimator.ofFloat(view, "translationX", 0f - (view.getX() + view.getWidth()));
            }
        }
        return horizontal;
    }

    /** Inserts new template into the page
     * @param itemPosition the position of the new item
     */
    private void insertItem(final int itemPosition) {
        LinearLayout row = null;

        // Row choice: with 5 per row and 2 rows, index 27 gives 27/5 = 5, which is odd, so it goes
        // to the second row at child 27 % 5 = 2.
        if ((itemPosition / mItemsPerRow) % mColumnCount == 1) {
            row = mSecondRow;
        } else {
            row = mFirstRow;
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View vehicleApp = inflater.inflate(LayoutRes.item_vehicle_app, row, false);
        row.addView(vehicleApp, itemPosition % mItemsPerRow);

        // set icon and label
        ImageView iconView = (ImageView)vehicleApp.findViewById(IdRes.vehicle_app_icon);
        iconView.setImageDrawable(mDragState.getDrawable());
        String label = mDragState.getLabel();

        label = TextFormatter.getInstance().format(label);

        TextView nameView = (TextView)vehicleApp.findViewById(IdRes.vehicle_app_name);
        nameView.setText(label);

        // The template fades in over 200 ms alongside the 400 ms drop animation.
        vehicleApp.setAlpha(0f);
        vehicleApp.animate().alpha(1f).setDuration(200).start();
    }

    /**
     * Returns the index of given view
     * @param view the view, which index has to be returned.
     * @return the index of the given view.
     */
    private int indexOfItem(final View view) {
        // try first row
        int result = mFirstRow.indexOfChild(view);

        // we are on the first row
        if (result >= 0) {
            // absolute positioning
            return result + mCurrentPosition * mItemsPerRow * mColumnCount;
        } else {

            // check if there is a second row
            if (mColumnCount > 1) {
                // try second row
                result = mSecondRow.indexOfChild(view);
                // Returns an absolute index. The second-row formula assumes two rows: with 5 per
                // row on page 1, child 3 there gives 3 + 1*5*2 + 5 = 18.
                if (result >= 0) {
                    // absolute positioning
                    return result + mCurrentPosition * mItemsPerRow * 2 + mItemsPerRow;
                }
            }
        }

        // A view in neither row yields -1.
        return result;
    }
}
