/*
 * An ImageView that takes a tint color list from XML or code. It reapplies the matching color as a
 * color filter whenever its drawable state changes. Subclasses build on this hook, adding
 * checked-state handling on top.
 */
package com.bosch.myspin.virtualapps.common.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bosch.myspin.keyboardlib.ResourceIds;

/**
 * An image view that can be flat tinted, using xml.
 */
public class TintableImageView extends ImageView {

    private ColorStateList mTintColor;

    public TintableImageView(Context context) {
        super(context);
        // With no attribute set nothing is read, so no tint applies until setTintColor is called.
        readAttributes(context, null);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, ResourceIds.styleable.TintableImageView, 0, 0);
            mTintColor = array.getColorStateList(ResourceIds.styleable.TintableImageView_tintColor);
            array.recycle();
        }
    }

    public void setTintColor(ColorStateList tint) {
        // The new tint is not applied here; it takes effect at the next drawable state change.
        mTintColor = tint;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (mTintColor != null) {
            // The int overload of setColorFilter blends with SRC_ATOP, which keeps the image's
            // alpha and replaces its color. The fallback 0 is fully transparent, which leaves the
            // image unchanged when no state matches.
            setColorFilter(mTintColor.getColorForState(getDrawableState(), 0));
        }
    }
}
