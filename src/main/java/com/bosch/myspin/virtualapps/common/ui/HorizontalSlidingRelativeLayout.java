package com.bosch.myspin.virtualapps.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

/**
 * A layout whose X-translation is given as a fraction of its own width. A translation of '1.0' means the view
 * slides out by its full width.
 */
public class HorizontalSlidingRelativeLayout extends RelativeLayout {

    private ViewTreeObserver.OnPreDrawListener mPreDrawListener;
    private float mXTranslation;

    public HorizontalSlidingRelativeLayout(Context context) {
        super(context);
    }

    public HorizontalSlidingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalSlidingRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets an X-Translation as a fraction of the view's width. If the view has no width yet, the translation is
     * applied before the next draw.
     */
    public void setXTranslation(float xTranslation) {
        mXTranslation = xTranslation;
        // A width of 0 means the view is not laid out yet. Multiplying now would always give
        // translation 0, so the call is deferred until before the next draw.
        if (getWidth() == 0) {
            /*
             * don't queue twice
             */
            if (mPreDrawListener == null) {
                mPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself first. It then applies mXTranslation, so the
                        // last value set before the draw is the one used.
                        getViewTreeObserver().removeOnPreDrawListener(mPreDrawListener);
                        setXTranslation(mXTranslation);
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(mPreDrawListener);
            }
        } else {
            // For example, width 400 and fraction 0.5 give translationX 200. A negative fraction
            // slides the view to the left.
            setTranslationX(getWidth() * xTranslation);
        }
    }

    public float getXTranslation() {
        return mXTranslation;
    }
}
