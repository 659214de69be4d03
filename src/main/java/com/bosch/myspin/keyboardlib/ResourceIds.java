/*
 * Re-exports generated R attribute and styleable ids through nested classes named attr and
 * styleable. The int[] fields point to R's own arrays and do not copy them. Each index field, such
 * as TintableImageView_tintColor, is the position of that attribute within its matching array when
 * styled attributes are read.
 */
package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.disconnected.R;

/**
 * Attribute and styleable ids of the shared custom views, under the names the code uses.
 * Each field is the generated {@link R} value.
 */
public final class ResourceIds {

    public static final class attr {
        public static final int entry_disabled = R.attr.entry_disabled;
    }

    public static final class styleable {
        public static final int[] CheckableTintableImageView = R.styleable.CheckableTintableImageView;
        public static final int CheckableTintableImageView_tintCheckable = R.styleable.CheckableTintableImageView_tintCheckable;
        public static final int[] TintableImageView = R.styleable.TintableImageView;
        public static final int TintableImageView_tintColor = R.styleable.TintableImageView_tintColor;
    }
}
