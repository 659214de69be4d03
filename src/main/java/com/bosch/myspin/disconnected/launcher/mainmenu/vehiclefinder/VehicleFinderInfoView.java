/*
 * Scrolling detail panel for a parked vehicle: it inflates its layout, keeps references to its
 * rows and drives a VehicleCompass bound to the arrow image. The compass runs only while the view
 * is attached to a window. The caller fills in the name and time, address, notes and distance.
 * updateDistance also hands the phone and vehicle locations to the compass. Which click listener
 * the navigate row gets follows the isPhotoTaken setting. A map placeholder is sized in onMeasure
 * to fill the leftover height, and touches over it are left to the map. setMap and every scroll
 * recompute the map's bottom padding.
 */
package com.bosch.myspin.disconnected.launcher.mainmenu.vehiclefinder;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bosch.myspin.disconnected.AppSettings;
import com.bosch.myspin.disconnected.ResourceIds.IdRes;
import com.bosch.myspin.disconnected.ResourceIds.LayoutRes;
import com.bosch.myspin.disconnected.ResourceIds.StringRes;
import com.bosch.myspin.disconnected.common.AppInitializer;
import com.bosch.myspin.keyboardlib.TextFormatter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

/**
 * Scrollable view showing the vehicle finder details.
 */
public class VehicleFinderInfoView extends ScrollView {
    private TextView nameView;
    private TextView timeView;
    private TextView distanceView;
    private TextView addressView;
    private TextView hintView;
    private ImageView arrowView;
    private ImageView actionButton;
    private ImageView mapImageView;
    private View divider;
    private View mapPlaceholder;
    private RelativeLayout headerLayout;
    private LinearLayout actionLayout;
    private RelativeLayout navigateLayout;
    private LinearLayout contentLayout;

    private VehicleCompass compass;

    /**
     * The vehicle's stored location; it supplies the time text, the distance and the compass
     * target.
     */
    private Location location;

    private GoogleMap map;
    private MapView mapView;

    private View.OnClickListener disconnectedClickListener;
    /**
     * connectedClickListener serves the navigate row when a photo is taken;
     * disconnectedClickListener serves it otherwise, and always serves the action button.
     */
    private View.OnClickListener connectedClickListener;

    public VehicleFinderInfoView(Context context) {
        super(context);
        initViews();
    }

    public VehicleFinderInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // Attached to this ScrollView, so every findViewById below depends on IDs in that layout.
        LayoutInflater.from(getContext()).inflate(LayoutRes.vehicle_finder_info, this, true);
        contentLayout = (LinearLayout) findViewById(IdRes.content_layout);
        nameView = (TextView) findViewById(IdRes.name_text);
        timeView = (TextView) findViewById(IdRes.time_text);
        distanceView = (TextView) findViewById(IdRes.distance_text);
        addressView = (TextView) findViewById(IdRes.address_text);
        hintView = (TextView) findViewById(IdRes.hint_text);
        actionButton = (ImageView) findViewById(IdRes.action_button);
        mapImageView = (ImageView) findViewById(IdRes.map_image);
        arrowView = (ImageView) findViewById(IdRes.arrow_image);
        divider = findViewById(IdRes.divider);
        mapPlaceholder = findViewById(IdRes.map_placeholder);
        headerLayout = (RelativeLayout) findViewById(IdRes.header_layout);
        actionLayout = (LinearLayout) findViewById(IdRes.action_layout);
        navigateLayout = (RelativeLayout) findViewById(IdRes.navigate_layout);

        // Built here so the arrow view is bound before onAttachedToWindow starts the sensors.
        compass = new VehicleCompass(getContext());
        compass.setArrowView(arrowView);

        setVerticalScrollBarEnabled(false);
        setVerticalFadingEdgeEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        compass.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        compass.stop();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Reserves twice the action row height, then adds every other child except the action,
        // placeholder and navigate rows.
        int height = actionLayout.getMeasuredHeight() * 2;
        for (int i = 0; i < contentLayout.getChildCount(); i++) {
            View view = contentLayout.getChildAt(i);
            if (view != actionLayout && view != mapPlaceholder && view != navigateLayout) {
                height = height + view.getMeasuredHeight();
            }
        }
        ViewGroup.LayoutParams params = mapPlaceholder.getLayoutParams();
        // Example: 1000 px available, action row 80, other rows 300 gives 1000 - 460 = 540 px for
        // the placeholder.
        params.height = MeasureSpec.getSize(heightMeasureSpec) - height;
        mapPlaceholder.setLayoutParams(params);

        // Measured again so the changed placeholder height takes effect in this pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mapPlaceholder != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            // A press is intercepted only below the placeholder's visible part: with height 540
            // and scroll 100, presses at y up to 440 reach the map.
            return mapPlaceholder.getHeight() - getScrollY() < ev.getY() && super.onInterceptTouchEvent(ev);
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    void updateVisibility(boolean showActionButton) {
        actionLayout.setVisibility(showActionButton ? VISIBLE : GONE);
        navigateLayout.setVisibility(showActionButton ? VISIBLE : GONE);
        // INVISIBLE rather than GONE keeps the divider's space in the layout.
        divider.setVisibility(showActionButton ? VISIBLE : INVISIBLE);

        // The navigate row listener and hint depend on isPhotoTaken; setButtonClickListener
        // uses the same rule, so keep both in step.
        if (AppSettings.getInstance(getContext()).isPhotoTaken()) {
            final Bitmap bitmap = LocationFormatter.loadVehicleImage(getContext());
            if (bitmap != null) {
                mapImageView.setImageBitmap(bitmap);
            }
            navigateLayout.setOnClickListener(connectedClickListener);
            hintView.setVisibility(GONE);
        } else {
            // Resource 0 clears any earlier photo from the image view.
            mapImageView.setImageResource(0);
            navigateLayout.setOnClickListener(disconnectedClickListener);
            hintView.setVisibility(VISIBLE);
        }
        // Posted so the padding is computed after the visibility changes have been laid out.
        this.post(new Runnable() {
            @Override
            public void run() {
                updateMapPadding();
            }
        });
        smoothScrollTo(0, 0);
    }

    void setButtonClickListener(View.OnClickListener listener) {
        disconnectedClickListener = listener;
        actionButton.setOnClickListener(disconnectedClickListener);

        if (AppSettings.getInstance(getContext()).isPhotoTaken()) {
            navigateLayout.setOnClickListener(connectedClickListener);
            hintView.setVisibility(GONE);
        } else {
            navigateLayout.setOnClickListener(disconnectedClickListener);
            hintView.setVisibility(VISIBLE);
        }
        // Without a listener the button is dimmed to 30% and the hint is disabled.
        actionButton.setAlpha(disconnectedClickListener == null ? 0.3f : 1f);
        hintView.setEnabled(disconnectedClickListener != null);
    }

    void setActionClickListener(View.OnClickListener listener) {
        actionLayout.setOnClickListener(listener);
    }

    void setConnectedClickListener(View.OnClickListener listener) {
        this.connectedClickListener = listener;
        // With no photo the listener is only stored, and updateVisibility attaches it once the
        // setting changes.
        if (AppSettings.getInstance(getContext()).isPhotoTaken()) {
            navigateLayout.setOnClickListener(connectedClickListener);
        }
    }

    void setHeaderClickListener(View.OnClickListener listener) {
        headerLayout.setOnClickListener(listener);
    }

    void setMapTouchListener(OnTouchListener listener) {
        mapPlaceholder.setOnTouchListener(listener);
    }

    void setLocation(String name, Location location) {
        nameView.setText(name);
        this.location = location;
        String time = "";
        // A null location leaves the time text empty.
        if (this.location != null) {
            time = AppInitializer.formatTime(getContext(), this.location.getTime(), false);
        }
        timeView.setText(time);
    }

    /**
     * Update distance text with given location.
     * @param deviceLocation phone location
     * @return distance in meters
     */
    float updateDistance(Location deviceLocation) {
        float distance = 0;
        if (deviceLocation != null && location != null) {
            // Cast to int truncates to whole meters: 999.7 becomes 999 and shows "999 m", while
            // 1534 shows "1.5 km".
            distance = (int) deviceLocation.distanceTo(location);
            String text;
            if (distance < 1000) {
                text = String.format("%.0f m", distance);
            } else {
                text = String.format("%.1f km", distance / 1000);
            }
            distanceView.setText(TextFormatter.getInstance().format(text));
        }
        // Called even when a location is null, which stops the compass from computing new angles;
        // the return value is then 0 and the distance text stays as it was.
        compass.setLocations(deviceLocation, location);
        return distance;
    }

    /**
     * Set address text view, shows a placeholder text if the address is empty.
     * @param address address
     */
    void setAddress(String address) {
        String emptyAddress;
        // Whitespace-only addresses also get the placeholder text.
        if (address == null || address.trim().length() == 0) {
            emptyAddress = getResources().getString(StringRes.address_not_available);
        } else {
            emptyAddress = address;
        }
        addressView.setText(emptyAddress);
    }



    /**
     * Shows the notes of the parking spot; without notes the line is hidden.
     * @param notes notes or null
     */
    void showNotes(String notes) {
        // Looked up on each call because initViews does not keep this view.
        final TextView notesView = (TextView) findViewById(IdRes.notes_text);
        notesView.setText(notes);
        notesView.setVisibility(notes == null || notes.trim().isEmpty() ? GONE : VISIBLE);
    }

    private void updateMapPadding() {
        if (map != null && mapView != null) {
            // Combines the map view's offset from this panel's bottom with the current scroll and
            // the header and doubled action row heights; skipped until setMap has given both map
            // objects.
            int bottom = mapView.getBottom() - getBottom() + getScrollY() + headerLayout.getHeight()
                    + (actionLayout.getHeight() * 2);

            map.setPadding(0, 0, 0, bottom);
        }
    }

    void setMap(GoogleMap map, MapView mapView) {
        this.map = map;
        this.mapView = mapView;
        updateMapPadding();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Each scroll step shifts the panel over the map, so the padding is recomputed here.
        updateMapPadding();
    }
}
