package com.bosch.myspin.disconnected.launcher.guide;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.myspin.disconnected.ResourceIds;

/**
 * The navigation bar containing back button, next button and title or icon.
 */
public final class NavigationBar extends RelativeLayout implements View.OnClickListener {

    /**
     * Listens for clicks on the navigation items.
     */
    public interface NavigationListener {
        /**
         * Fired when back button has been clicked.
         */
        void onBackClicked();

        /**
         * Fired when the next button has been clicked or the title.
         */
        void onNextClicked();
    }

    /** The back icon. */
    private ImageView backButton;

    /** The next icon. */
    private ImageView nextIcon;

    /** The title text view. */
    private TextView titleView;

    /** The listener for navigation items. */
    private NavigationListener listener;

    /**
     * Constructor.
     *
     * @param context Context
     * @param attrs attribute set
     * @param defStyle style
     */
    public NavigationBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Constructor.
     *
     * @param context Context
     * @param attrs attribute set
     */
    public NavigationBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Constructor.
     *
     * @param context Context
     */
    public NavigationBar(final Context context) {
        super(context);
        initViews();
    }

    /**
     * Inflate and attach views.
     */
    private void initViews() {
        // attachToRoot is true, so the inflated children become children of this bar. This must
        // run before the findViewById lookups below.
        LayoutInflater.from(getContext()).inflate(ResourceIds.LayoutRes.navigationBar, this, true);
        setBackgroundColor(ContextCompat.getColor(getContext(), ResourceIds.StyleRes.navigationBarBackground));
        backButton = (ImageView) findViewById(ResourceIds.IdRes.navigationBack);
        titleView = (TextView) findViewById(ResourceIds.IdRes.navigationTitle);
        nextIcon = (ImageView) findViewById(ResourceIds.IdRes.navigationNext);
        // All three views share one onClick, which tells them apart by identity.
        backButton.setOnClickListener(this);
        nextIcon.setOnClickListener(this);
        titleView.setOnClickListener(this);
    }

    /**
     * Sets the listener.
     * @param navigationListener targeting listener
     */
    public void setListener(final NavigationListener navigationListener) {
        listener = navigationListener;
    }

    /**
     * Hides the back button.
     */
    public void hideBackButton() {
        backButton.setVisibility(GONE);
    }

    /**
     * Shows the back button.
     */
    public void showBackButton() {
        backButton.setVisibility(VISIBLE);
    }

    /**
     * Will dim title and next icon.
     */
    public void dimContent() {
        final TypedValue transparency = new TypedValue();
        // resolveRefs is true, so a reference is followed to its final value. getFloat is only
        // meaningful if that value is a float resource.
        getResources().getValue(ResourceIds.DimenRes.dimmedAlpha, transparency, true);
        float transparencyFactor = transparency.getFloat();
        nextIcon.setAlpha(transparencyFactor);
        titleView.setAlpha(transparencyFactor);
    }

    /**
     * Will ensure that next icon and title are enabled/shown.
     */
    public void restoreContent() {
        // 1f is full opacity and undoes dimContent.
        nextIcon.setAlpha(1f);
        titleView.setAlpha(1f);
        updateTitleVisibility();
    }

    /**
     * Sets a title or icon.
     * @param title text or empty string
     */
    public void setTitle(final String title) {
        titleView.setText(title);
        updateTitleVisibility();
    }

    /**
     * Updates the visibility of title or next icon. Is called after title was updated.
     */
    private void updateTitleVisibility() {
        // A title of only whitespace counts as empty. Exactly one of the title and the next icon
        // is visible, so setTitle("") brings the icon back.
        if (titleView.getText() == null || titleView.getText().toString().trim().isEmpty()) {
            titleView.setVisibility(GONE);
            nextIcon.setVisibility(VISIBLE);
        } else {
            titleView.setVisibility(VISIBLE);
            nextIcon.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(final View v) {
        // Without a listener every click is ignored. The title and the next icon both mean "next",
        // and one view never matches both branches.
        if (listener != null) {
            if (v.equals(nextIcon) || v.equals(titleView)) {
                listener.onNextClicked();
            }
            if (v.equals(backButton)) {
                listener.onBackClicked();
            }
        }
    }

}
