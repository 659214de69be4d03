/*
 * Extends the tintable image view with a checked state. Checking adds state_checked to the
 * drawable state. The superclass then picks the tint from its color list, and this class may clear
 * that tint again when the view is unchecked.
 */
package com.bosch.myspin.virtualapps.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Checkable;

import com.bosch.myspin.keyboardlib.ResourceIds;

/**
 * An image view that can be flat tinted when checked, using xml.
 */
public class CheckableTintableImageView extends TintableImageView implements Checkable {

    private boolean mChecked;
    /**
     * Defaults to true when attributes are given but the flag is absent. It stays false with the
     * context-only constructor, so the tint then applies in every state.
     */
    private boolean mTintCheckable;

    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    public CheckableTintableImageView(Context context) {
        super(context);
    }

    public CheckableTintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readTintAttribute(context, attrs);
    }

    public CheckableTintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readTintAttribute(context, attrs);
    }

    public CheckableTintableImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readTintAttribute(context, attrs);
    }

    private void readTintAttribute(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs,
                ResourceIds.styleable.CheckableTintableImageView, 0, 0);
            mTintCheckable = array.getBoolean(ResourceIds.styleable.CheckableTintableImageView_tintCheckable, true);
            array.recycle();
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so that merging state_checked fits into the array the
        // superclass allocates.
        final int[] drawableState = super.onCreateDrawableState(extraSpace+1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        // Refreshing only on a real change avoids recomputing and refiltering the drawable when
        // the same value is set again.
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The superclass has just set the filter for the current state; clearing it here means
        // that, with tintCheckable on, the image shows its own colors unless checked.
        if (mTintCheckable) {
            if (!isChecked()) {
                clearColorFilter();
            }
        }
    }
}
