/*
 * A checkable tintable image view that dims itself as a whole while pressed and restores full
 * opacity on release.
 */
package com.bosch.myspin.virtualapps.common.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A button like implementation of the {@link CheckableTintableImageView}. This class provides alpha of the whole view
 * when pressed.
 */
public class PressableCheckableTintableImageView extends CheckableTintableImageView {

    public PressableCheckableTintableImageView(Context context) {
        super(context);
    }

    public PressableCheckableTintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PressableCheckableTintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PressableCheckableTintableImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if(pressed){
            // View alpha covers the image together with any tint filter, so the dimming applies on
            // top of the checked tint.
            setAlpha(0.3f);
        } else {
            setAlpha(1f);
        }
    }
}
