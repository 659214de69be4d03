/*
 * Custom ViewGroup that lays out three children by hand: a background view, a checkable tinted
 * icon, and an arrow image at the right edge. It implements Checkable by delegating to the icon,
 * so PopupMenu's setChecked calls act on the icon, and setImageResource swaps the icon for the
 * selected category. onMeasure gives icon and background a square of the inner height and limits
 * the arrow to half the inner width. onLayout centres the icon horizontally and shifts it left
 * when the gap beside it is narrower than the arrow.
 */
package com.bosch.myspin.virtualapps.music.ui.customviews;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;

import com.bosch.myspin.keyboardlib.AppResources;
import com.bosch.myspin.keyboardlib.ViewStyler;
import com.bosch.myspin.virtualapps.common.ui.CheckableTintableImageView;

/**
 * {@link ViewGroup} which shows the selected top level entry of the {@link PopupMenu}
 */
public class SelectedMenuEntry extends ViewGroup implements Checkable {

    private CheckableTintableImageView mCheckableImageView;
    private ImageView mImageView;
    private View mBackgroundView;

    public SelectedMenuEntry(Context context) {
        super(context);
        init();
    }

    public SelectedMenuEntry(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SelectedMenuEntry(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SelectedMenuEntry(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Initialize this {@link ViewGroup}. This method is typically called from the constructor
     */
    private void init() {
        // Both paddings are pixel values truncated to int.
        int padding = (int) getResources().getDimension(AppResources.DimenIds.ENTRY_PADDING);
        int rightPadding = (int) getResources().getDimension(AppResources.DimenIds.IMAGE_PADDING_END);
        mCheckableImageView = new CheckableTintableImageView(getContext());
        mCheckableImageView.setChecked(false);
        // Starts with the songs icon until PopupMenu sets the icon of the selected category.
        mCheckableImageView.setImageResource(AppResources.DrawableIds.SONGS_ICON);
        mCheckableImageView.setPadding(padding, padding, padding, padding);
        mCheckableImageView.setTintColor(ContextCompat.getColorStateList(getContext(), AppResources.ColorIds.ACCENT_COLOR));
        mImageView = new ImageView(getContext());
        mImageView.setImageResource(AppResources.DrawableIds.ARROW_ICON);
        mImageView.setPadding(padding, 0, rightPadding, 0);

        mBackgroundView = new View(getContext());
        mBackgroundView.setBackgroundResource(AppResources.ColorIds.SELECTION_BACKGROUND);


        // Added first so it is drawn beneath the icon and the arrow.
        addView(mBackgroundView);
        addView(mCheckableImageView);
        addView(mImageView);

        // Unfocused style; onFocusChanged switches between this and the accent style.
        ViewStyler.applyStyle(getContext(), this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure sets this group's own size from the specs; the children are measured
        // below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int childSpaceLeft = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        final int childSpaceHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        // Both specs use the inner height, so icon and background are square: an inner height of
        // 60 measures them 60x60 whatever the width.
        final int childWidthSpec = MeasureSpec.makeMeasureSpec(childSpaceHeight, MeasureSpec.EXACTLY);
        final int childHeightSpec = MeasureSpec.makeMeasureSpec(childSpaceHeight, MeasureSpec.EXACTLY);
        mCheckableImageView.measure(childWidthSpec, childHeightSpec);
        mBackgroundView.measure(childWidthSpec, childHeightSpec);

        // The arrow gets at most half the inner width and a fixed height of inner height / 3.5;
        // for example 70 gives 20.
        final int childWidtSpecMax = MeasureSpec.makeMeasureSpec(childSpaceLeft / 2, MeasureSpec.AT_MOST);
        final int childHeighSpecMax = MeasureSpec.makeMeasureSpec((int)(childSpaceHeight / 3.5f), MeasureSpec.EXACTLY);
        mImageView.measure(childWidtSpecMax, childHeighSpecMax);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int left = l + getPaddingLeft();
        final int right = r - getPaddingRight();
        final int top = t + getPaddingTop();
        final int bot = b - getPaddingBottom();

        final int childSpaceLeft = right - left;
        final int childSpaceHeight = bot - top;

        final int vehicleMenuImageWidth = mCheckableImageView.getMeasuredWidth();
        final int arrowImageWidth = mImageView.getMeasuredWidth();

        mBackgroundView.layout(0, 0, r, b);

        // Centres the arrow vertically and right-aligns it in the inner width; an inner height of
        // 60 and an arrow height of 17 give top (60 - 17) / 2 = 21.
        int viewTop = (childSpaceHeight - mImageView.getMeasuredHeight()) / 2;
        mImageView.layout(childSpaceLeft - arrowImageWidth, viewTop, childSpaceLeft, viewTop + mImageView.getMeasuredHeight());


        // The icon is centred, then pulled left by the amount the gap falls short of the arrow
        // width. With inner width 200, icon 60 and arrow 80, nDelta is 70, and then 70 + min(0,
        // -10) = 60.
        int nDelta = (childSpaceLeft - vehicleMenuImageWidth) / 2;
        nDelta += Math.min(0, nDelta - arrowImageWidth);
        mCheckableImageView.layout(nDelta, 0, nDelta + mCheckableImageView.getMeasuredWidth(), childSpaceHeight);
    }

    @Override
    public void setChecked(boolean checked) {
        // The checked state lives only in the icon view, so this group keeps no state of its own.
        mCheckableImageView.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        return mCheckableImageView.isChecked();
    }

    @Override
    public void toggle() {
        mCheckableImageView.setChecked(!mCheckableImageView.isChecked());
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Gaining focus applies the accent-color style; losing it restores the default style set
        // in init.
        if (gainFocus) {
            ViewStyler.applyStyle(getContext(), this, AppResources.ColorIds.ACCENT_COLOR);
        } else {
            ViewStyler.applyStyle(getContext(), this);
        }
    }

    void setImageResource(Integer resourceId) {
        if (mCheckableImageView != null) {
            // Receives getIcon's result from PopupMenu, which is 0 for categories without an icon.
            mCheckableImageView.setImageResource(resourceId);
        }
    }
}
