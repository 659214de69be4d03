package com.bosch.myspin.disconnected.launcher.guide.setup.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.myspin.disconnected.AppSettings;
import com.bosch.myspin.disconnected.ResourceIds.DrawableRes;
import com.bosch.myspin.disconnected.ResourceIds.FractionRes;
import com.bosch.myspin.disconnected.ResourceIds.IdRes;
import com.bosch.myspin.disconnected.ResourceIds.LayoutRes;
import com.bosch.myspin.disconnected.ResourceIds.StringRes;
import com.bosch.myspin.disconnected.ResourceIds.StyleableRes;
import com.bosch.myspin.disconnected.launcher.guide.setup.permission.PermissionChecker.PermissionStatus;

/**
 * Base view showing the state of a permission group and requesting it on click.
 */
public abstract class PermissionRequestView extends RelativeLayout implements View.OnClickListener {

    private ImageView statusIcon;
    private ImageView permissionIcon;

    private TextView titleView;
    private TextView descriptionView;
    private Fragment fragment;
    private String rationaleText;

    public PermissionRequestView(final Context context) {
        super(context);
        // Without attrs, the title and description stay as inflated and rationaleText stays null.
        initViews(null);
    }

    public PermissionRequestView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs);
    }

    public PermissionRequestView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(attrs);
    }

    private void initViews(final AttributeSet attrs) {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflates into this view, attaching it as root, so the ids below are found among its
        // children. It must run before findViewById.
        inflater.inflate(LayoutRes.permissionRequestLayout, this, true);

        // The whole row is the click target. Subclasses may override onClick.
        setOnClickListener(this);

        statusIcon = (ImageView) findViewById(IdRes.statusIconId);
        permissionIcon = (ImageView) findViewById(IdRes.permissionIconId);
        titleView = (TextView) findViewById(IdRes.titleId);
        descriptionView = (TextView) findViewById(IdRes.descriptionId);

        if (attrs != null) {
            final TypedArray styledAttributes =
                    getContext().obtainStyledAttributes(attrs, StyleableRes.permissionRequestStyleable);
            titleView.setText(styledAttributes.getString(StyleableRes.titleAttr));
            descriptionView.setText(styledAttributes.getString(StyleableRes.descriptionAttr));

            // A format string whose single argument is the app name. It stays null when the
            // attribute is absent.
            final String format = styledAttributes.getString(StyleableRes.rationaleAttr);
            if (format != null) {
                rationaleText = String.format(format, getContext().getString(StringRes.appName));
            }
            // The TypedArray must be recycled once read.
            styledAttributes.recycle();
        }
    }

    /**
     * Set a custom icon for the permission.
     *
     * @param icon the icon to show
     */
    public void setIcon(final Drawable icon) {
        permissionIcon.setImageDrawable(icon);
    }

    /**
     * Allow setting the fragment of the permission request.
     *
     * @param fragment hosting the permission request (should receive callbacks).
     */
    public void setFragment(final Fragment fragment) {
        this.fragment = fragment;
        // getContext() is null when the fragment is not attached. updateState then does nothing.
        updateState(fragment.getContext());
    }

    /**
     * Dims the layout and shows the granted icon, used when all permissions are granted.
     */
    protected void showGranted() {
        dimContent();
        // Only the granted state clears the row background.
        setBackgroundResource(0);
        statusIcon.setImageResource(DrawableRes.statusGranted);
    }

    /**
     * Shows the undimmed layout with the denied icon, used when a permission is denied and can be asked again.
     */
    private void showDenied() {
        showNormal();
        statusIcon.setImageResource(DrawableRes.statusDenied);
    }

    /**
     * When denied permanently. Dims the content and shows the denied icon.
     */
    private void showDeniedPermanently() {
        dimContent();
        statusIcon.setImageResource(DrawableRes.statusDenied);
    }

    /**
     * Shows the undimmed layout without status icon, used when no permissions were asked.
     */
    protected void showNotAsked() {
        showNormal();
        // Resource 0 clears the status icon.
        statusIcon.setImageResource(0);
    }

    private void dimContent() {
        final float alpha;
        final TypedValue typedValue = new TypedValue();
        // The alpha comes from a fraction resource, with references resolved. permissionIcon keeps
        // full opacity in every state.
        getResources().getValue(FractionRes.dimmedAlpha, typedValue, true);
        alpha = typedValue.getFloat();
        titleView.setAlpha(alpha);
        descriptionView.setAlpha(alpha);
        statusIcon.setAlpha(alpha);
    }

    protected void showNormal() {
        titleView.setAlpha(1f);
        descriptionView.setAlpha(1f);
        statusIcon.setAlpha(1f);
    }

    /**
     * Override to customize state changes.
     *
     * @param context the context to use for messages.
     */
    protected void updateState(final Context context) {
        // Does nothing until setFragment has been called with an attached fragment.
        if (context != null && fragment != null) {
            final PermissionStatus permissionStatus =
                    PermissionChecker.getStatus(context, fragment, getRequestCode(), getPermissions());
            switch (permissionStatus) {
                case NOT_ASKED:
                    showNotAsked();
                    break;
                case GRANTED:
                    showGranted();
                    break;
                case DENIED:
                    showDenied();
                    break;
                case DENIED_PERMANENTLY:
                    showDeniedPermanently();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(final View v) {
        if (fragment != null && fragment.getContext() != null) {
            final Context context = fragment.getContext();
            final PermissionStatus permissionStatus =
                    PermissionChecker.getStatus(context, fragment, getRequestCode(), getPermissions());
            // NOT_ASKED and DENIED both go through the rationale dialog before the system prompt.
            // A permanent denial can only be changed in Settings, and granted rows ignore clicks.
            switch (permissionStatus) {
                case NOT_ASKED:
                case DENIED:
                    final String title = titleView.getText().toString();
                    PermissionChecker.showRationaleDialog(context, fragment, title,
                            rationaleText, getRequestCode(), getPermissions());
                    break;
                case DENIED_PERMANENTLY:
                    PermissionChecker.showSettingsDialog(context);
                    break;
                case GRANTED:
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handle the results of the permissions request.
     * Marks the permissions as asked and updates the views from the results.
     *
     * @param requestCode     the request code of the returned permissions
     * @param permissions     the requested permissions
     * @param grantResultList the results for these permissions
     */
    public void onPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResultList) {
        // Matching is by bit, so a combined request such as 0x1D updates every view whose bit is
        // set. A view with code 0 never matches.
        if ((requestCode & getRequestCode()) != 0 && fragment != null && fragment.getContext() != null) {
            final Context context = fragment.getContext();
            // Empty arrays mean the request was interrupted. The state and the asked flag are then
            // left unchanged.
            if (permissions.length > 0 && grantResultList.length > 0 && context != null) {
                // Marked before the results are evaluated, so later getStatus calls treat this
                // group as asked.
                AppSettings.getInstance(context).markPermissionAsked(getRequestCode());
                boolean allGranted = true;
                boolean deniedPermanently = false;
                for (int ii = 0; ii < permissions.length && ii < grantResultList.length; ii++) {
                    final String permission = permissions[ii];
                    final int result = grantResultList[ii];
                    // Only results for this view's own permissions count. Others in a combined
                    // request are skipped.
                    for (final String requiredPermission : getPermissions()) {
                        if (permission.equals(requiredPermission)) {
                            allGranted &= (result == PackageManager.PERMISSION_GRANTED);
                            final boolean shouldShowRationale =
                                    fragment.shouldShowRequestPermissionRationale(requiredPermission);
                            deniedPermanently |=
                                    (result == PackageManager.PERMISSION_DENIED && !shouldShowRationale);
                        }
                    }
                }
                // Granted takes precedence, and any permanent denial outranks a plain one.
                if (allGranted) {
                    showGranted();
                }
                else if (deniedPermanently) {
                    showDeniedPermanently();
                }
                else {
                    showDenied();
                }
            }
        }
    }

    /**
     * Override in permission views to return the all permissions it contains.
     *
     * @return the permissions in the collection
     */
    protected abstract String[] getPermissions();

    /**
     * Override in permission views to return permission request code built from permissions groups.
     *
     * @return the permissions request code
     */
    protected abstract int getRequestCode();
}
