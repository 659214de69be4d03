/*
 * A ConstraintLayout that adds a custom entry_disabled flag to its drawable state. Backgrounds and
 * selectors can then style a disabled list entry separately from the framework's enabled state.
 */
package com.bosch.myspin.virtualapps.common.ui;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;

import com.bosch.myspin.keyboardlib.ResourceIds;

public class ConstraintLayoutWithDisableState extends ConstraintLayout {

    public ConstraintLayoutWithDisableState(Context context) {
        super(context);
    }

    public ConstraintLayoutWithDisableState(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public ConstraintLayoutWithDisableState(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private boolean mEntryDisabled;

    /**
     * making disabled attribute in list item as stateful diseable view
     */
    public void setDisableState(boolean disabled) {
        mEntryDisabled = disabled;
        // Recomputes the drawable state at once so selectors react without waiting for another
        // state change.
        refreshDrawableState();
    }

    private static final int[] STATE_ENTRY_DISABLED = {ResourceIds.attr.entry_disabled};

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // When not disabled, no extra slot is requested, so the state matches a plain
        // ConstraintLayout.
        if (!mEntryDisabled) {
            return super.onCreateDrawableState(extraSpace);
        } else {
            final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
            mergeDrawableStates(drawableState, STATE_ENTRY_DISABLED);
            return drawableState;
        }
    }
}
