package com.bosch.myspin.disconnected.launcher.settings.webapplogin;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bosch.myspin.disconnected.ResourceIds;

/**
 * Custom view for a web app login list item.
 */
public class WebAppLoginItemView extends LinearLayout {
    /**
     * Default constructor.
     *
     * @param context application context to be used
     */
    public WebAppLoginItemView(Context context) {
        // Every constructor inflates the same layout, so the setters can rely on the child views
        // being cached.
        super(context);

        initViews();
    }

    /**
     * Default constructor.
     *
     * @param context application context to be used
     * @param attrs   the attribute set for this view
     */
    public WebAppLoginItemView(Context context,
                               AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    /**
     * Default constructor.
     *
     * @param context   application context to be used
     * @param attrs     the attribute set for this view
     * @param defStyles the default styles
     */
    public WebAppLoginItemView(Context context,
                               AttributeSet attrs,
                               int defStyles) {
        super(context, attrs, defStyles);

        initViews();
    }

    /**
     * Inflates the item layout into this view and caches its children. A child id missing from the
     * layout leaves its field null, and the setters that use it then fail.
     */
    private void initViews() {
        // Attaching to this view (last argument true) adds the layout's root as a child of this
        // LinearLayout, so the inflated views are found below.
        LayoutInflater.from(getContext()).inflate(ResourceIds.LayoutRes.web_app_login_item_view, this, true);

        iconView = (ImageView) findViewById(ResourceIds.IdRes.app_icon);
        titleView = (TextView) findViewById(ResourceIds.IdRes.title);

        statusText = (TextView) findViewById(ResourceIds.IdRes.status_text);
        statusIcon = (ImageView) findViewById(ResourceIds.IdRes.status_icon);
        progressBar = (ProgressBar) findViewById(ResourceIds.IdRes.progress_bar);
        // Tints the spinner's indeterminate drawable in MULTIPLY mode, which multiplies the filter
        // color into the drawable's own pixels.
        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(getContext(), ResourceIds.StyleRes.progress_color),
                PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Updates the status field
     *
     * @param status the login status
     * @param text   the text to show
     */
    public void setStatus(@NonNull WebAppLoginItem.LoginState status,
                          @NonNull String text) {
        // Each state shows exactly one of icon, spinner and text. Only the default branch sets the
        // text, so for LOGGED_IN and PROCESSING any earlier text stays in statusText, hidden.
        switch (status) {
            case LOGGED_IN:
                statusIcon.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                statusText.setVisibility(GONE);
                break;
            case PROCESSING:
                statusIcon.setVisibility(GONE);
                progressBar.setVisibility(VISIBLE);
                statusText.setVisibility(GONE);
                break;
            default:
                statusIcon.setVisibility(GONE);
                progressBar.setVisibility(GONE);
                statusText.setVisibility(VISIBLE);
                statusText.setText(text);
                break;
        }
    }

    /**
     * Enables or disables the icon.
     *
     * @param visible <code>true</code> to show the icon otherwise <code>false</code>
     */
    public void setIconVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden icon takes no space in the row.
        iconView.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Sets the icon.
     *
     * @param icon an icon
     */
    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    /**
     * Sets the title.
     *
     * @param title the title to set
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    private ImageView iconView;
    private TextView titleView;
    private TextView statusText;
    private ImageView statusIcon;
    private ProgressBar progressBar;
}
