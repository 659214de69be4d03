package com.bosch.myspin.disconnected.launcher.guide;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.bosch.myspin.disconnected.ResourceIds;

/**
 * A custom widget indicating a specific step in the initial setup.
 * An activated crumb is highlighted and forwards clicks to its listener, a deactivated one ignores clicks.
 */
public final class BreadCrumb extends AppCompatImageView implements View.OnClickListener {

    /**
     * The listener for clicking events. Will be notified if this crumb gets clicked.
     */
    public interface BreadCrumbListener {
        /**
         * Fired when the crumb gets clicked.
         *
         * @param crumb The crumb receiving the click
         */
        void onCrumbClicked(BreadCrumb crumb);
    }

    /** Indicates active or passive state. */
    private boolean active;

    /** The click listener. */
    private BreadCrumbListener listener;

    /**
     * Constructor.
     *
     * @param context Context
     * @param attrs attribute set
     * @param defStyle style
     */
    public BreadCrumb(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // Every constructor registers the crumb as its own click handler, so all clicks pass
        // through onClick and its active check.
        setOnClickListener(this);
    }

    /**
     * Constructor.
     *
     * @param context Context
     * @param attrs attribute set
     */
    public BreadCrumb(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    /**
     * Constructor.
     *
     * @param context Context
     */
    public BreadCrumb(final Context context) {
        super(context);
        setOnClickListener(this);
    }

    /**
     * Activates this crumb which means it will apply an accent color on its icon.
     */
    public void activate() {
        active = true;
        // SRC_IN paints the highlight color only over the icon's opaque pixels, so the icon keeps
        // its shape.
        setColorFilter(ContextCompat.getColor(getContext(), ResourceIds.StyleRes.breadCrumbHighlight),
                PorterDuff.Mode.SRC_IN);
    }

    /**
     * Deactivates this crumb. The color changes with the next call of {@link #updateColorFilter()}.
     */
    public void deactivate() {
        // Only the flag changes here. Clicks are ignored at once, but the highlight filter stays
        // until updateColorFilter replaces it.
        active = false;
    }

    /**
     * Call this for updating the color filter settings immediately. Will set the following filter settings:
     * <ul>
     * <li>Active: {@link ResourceIds.StyleRes#breadCrumbActiveAlpha}</li>
     * <li>Inactive: {@link ResourceIds.StyleRes#breadCrumbInactiveAlpha}</li>
     * </ul>
     */
    public void updateColorFilter() {
        if (active) {
            // DST_IN keeps the icon's own colors and scales its alpha by this color's alpha. It
            // also replaces the highlight from activate, so activate must come after this call for
            // the highlight to remain.
            setColorFilter(ContextCompat.getColor(getContext(), ResourceIds.StyleRes.breadCrumbActiveAlpha),
                    PorterDuff.Mode.DST_IN);
        } else {
            setColorFilter(ContextCompat.getColor(getContext(), ResourceIds.StyleRes.breadCrumbInactiveAlpha),
                    PorterDuff.Mode.DST_IN);
        }

    }

    /**
     * Sets the listener for this crumb.
     *
     * @param breadCrumbListener The listener to be notified
     */
    public void setListener(final BreadCrumbListener breadCrumbListener) {
        listener = breadCrumbListener;
    }

    @Override
    public void onClick(final View v) {
        // Clicks on an inactive crumb, or on a crumb with no listener, are dropped silently.
        if (listener != null && active) {
            listener.onCrumbClicked(this);
        }
    }

}
