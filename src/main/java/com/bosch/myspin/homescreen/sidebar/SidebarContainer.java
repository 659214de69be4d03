package com.bosch.myspin.homescreen.sidebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.bosch.myspin.keyboardlib.AppResources;

/**
 * FrameLayout container whose width is derived from its measured height and a width factor.
 */
public class SidebarContainer extends FrameLayout {

    /**
     * Width factor: the measured width is height * factor / 6. Defaults to 1.
     */
    private float width = 1;

    public SidebarContainer(final Context context) {
        super(context);
        init(null);
    }

    public SidebarContainer(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SidebarContainer(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(final AttributeSet attrs) {
        if (attrs != null) {
            final Context context = getContext();
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, AppResources.styleable.SidebarContainer);
            // Falls back to 1.0 when the layout does not set the attribute.
            width = typedArray.getFloat(AppResources.styleable.SidebarContainer_width, 1.0f);
            typedArray.recycle();
        }
    }

    public SidebarContainer(final Context context, final AttributeSet attrs, final int defStyleAttr,
                            final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Measures the container given the defined width and the maximum allowable measured size.
     *
     * @param widthMeasureSpec  Length of the dimension with its MeasureSpec mode.
     * @param heightMeasureSpec Height of the dimension with its MeasureSpec mode.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Float division: height 600 with factor 1 gives width 100, with factor 2 gives 200.
        final int newWidth = (int) (getMeasuredHeight() * (width / 6));
        // Keeps the parent's width mode with the derived size; the second measure pass applies it
        // to the children.
        final int measuredWidth = MeasureSpec.makeMeasureSpec(
                        MeasureSpec.getSize(newWidth), MeasureSpec.getMode(widthMeasureSpec));
        super.onMeasure(measuredWidth, heightMeasureSpec);
    }

    /**
     * Takes effect at the next measure pass; no relayout is requested here.
     */
    public void setWidth(int width) {
        this.width = width;
    }
}
