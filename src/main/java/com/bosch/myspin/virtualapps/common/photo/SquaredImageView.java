package com.bosch.myspin.virtualapps.common.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * View that ensures the image is in an "squared" view, ensuring that
 * its width has the same size as its height.
 */
public class SquaredImageView extends ImageView {
    public SquaredImageView(Context context) {
        super(context);
    }

    public SquaredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquaredImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SquaredImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ){
        // Measuring with the height spec on both axes makes the measured width follow the height,
        // so the view is always as wide as it is tall.
        super.onMeasure( heightMeasureSpec, heightMeasureSpec );
    }
}
