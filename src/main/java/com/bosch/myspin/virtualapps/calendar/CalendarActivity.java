/*
 * Car-screen activity listing the day's calendar instances and starting navigation when one is
 * tapped. onCreate wires the recycler view to an adapter over the shared events list and calls
 * reload, which also runs on every day change from DayChangeNotifier. reload cancels any running
 * LoadEventsTask and starts a new one. The task's background step queries the calendar provider,
 * and its main-thread step swaps the results into events and refreshes the adapter. The static
 * startNavigation is also called by the contacts app.
 */
package com.bosch.myspin.virtualapps.calendar;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.myspin.connectedcommon.scroll.MySpinScrollableRecyclerView;
import com.bosch.myspin.connectedcommon.scroll.ScrollBar;
import com.bosch.myspin.keyboardlib.BaseActivity;
import com.bosch.myspin.keyboardlib.CalendarEventInfo;
import com.bosch.myspin.keyboardlib.ContactItem;
import com.bosch.myspin.keyboardlib.R;
import com.bosch.myspin.serversdk.SdkException;
import com.bosch.myspin.serversdk.SdkInfo;
import com.bosch.myspin.virtualapps.common.ui.DayChangeNotifier;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The calendar app of the car screen: today's appointments; picking one starts the navigation to
 * its location. The list is loaded again when the day changes.
 */
public class CalendarActivity extends BaseActivity implements DayChangeNotifier.DayChangeListener {

    private static final String TAG = "MySpin:CalendarApp";

    private MySpinScrollableRecyclerView listView;
    /**
     * Only changed in onPostExecute on the main thread, where the adapter also reads it; it is
     * cleared and refilled in place so the adapter keeps the same list.
     */
    private final ArrayList<CalendarEventInfo> events = new ArrayList<>();
    /**
     * The load in progress, or null when none is running.
     */
    private LoadEventsTask loadTask;

    /**
     * Starts the navigation of the head unit (or its navigation app) to an appointment: to its
     * coordinates if known (not 0), else to its address.
     *
     * @param address         the location of the appointment
     * @param begin           the begin of the appointment
     * @param duration        the duration of the appointment
     * @param startLocation   the start of the route, null for the current position
     * @param foregroundColor the color of the appointment, null for none
     * @param latitude        the latitude of the location, 0 if unknown
     * @param longitude       the longitude of the location, 0 if unknown
     */
    public static void startNavigation(String address, String begin, String duration, String startLocation,
            String foregroundColor, double latitude, double longitude) {
        Log.d(TAG, "Navigation to the appointment at " + begin + " (" + duration + " ms) from "
                + (startLocation != null ? startLocation : "the current position"));
        try {
            boolean started;
            // Only both coordinates at 0 count as unknown; latitude 0 with longitude 13.4 still
            // navigates by coordinates.
            if (latitude != 0 || longitude != 0) {
                Location location = new Location("calendar");
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                started = SdkInfo.getInstance().navigateTo(location, address);
            } else {
                Bundle destination = new Bundle();
                // With no coordinates, the whole address string goes into both the description and
                // the street extras.
                destination.putString("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_DESCRIPTION", address);
                destination.putString("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_STREET", address);
                started = SdkInfo.getInstance().navigateTo(destination);
            }
            // navigateTo reports false when it did not start; that case is only logged.
            if (!started) {
                Log.w(TAG, "Navigation to " + address + " was not started");
            }
        } catch (SdkException e) {
            // An SdkException is logged and not passed on to the click handler.
            Log.e(TAG, "Could not start the navigation to " + address, e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the contacts list layout and its rows, retitled for the calendar.
        setContentView(R.layout.contacts_list_fragment);
        ((TextView) findViewById(R.id.title)).setText(R.string.calendar_title);
        ((ImageView) findViewById(R.id.header_icon)).setImageResource(R.drawable.virtual_calendar_icon);
        TextView emptyView = (TextView) findViewById(R.id.hint);
        emptyView.setText(R.string.calendar_no_events);
        listView = (MySpinScrollableRecyclerView) findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setEmptyView(emptyView);
        listView.setLoadingIndicator(findViewById(R.id.loading_indicator));
        ((ScrollBar) findViewById(R.id.scrollBar)).setMySpinScrollable(listView);
        // The adapter is set before reload, since onPostExecute calls getAdapter on the list.
        listView.setAdapter(new EventAdapter());
        // Registered here and removed in onDestroy, so the notifier stops calling a destroyed
        // activity.
        DayChangeNotifier.getInstance().addListener(this);
        reload();
    }

    @Override
    protected void onDestroy() {
        DayChangeNotifier.getInstance().removeListener(this);
        // Cancelling keeps onPostExecute from running for the pending load, so no results reach
        // the list after destruction.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onDayChanged() {
        reload();
    }

    private void reload() {
        // A load still running is cancelled, so its older results cannot overwrite the new ones if
        // they arrive later.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new LoadEventsTask();
        loadTask.execute();
    }

    /**
     * Loads the appointments of today, sorted by begin; none without the calendar permission.
     */
    private ArrayList<CalendarEventInfo> loadTodaysEvents() {
        ArrayList<CalendarEventInfo> result = new ArrayList<>();
        // Without the permission no query is made, so the list shows no rows.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            return result;
        }
        // Truncates now to local midnight; at 15:30 the start becomes 00:00:00.000 of the same
        // day.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long start = day.getTimeInMillis();
        // Adding one calendar day rather than 24 hours keeps the next midnight right on 23- and
        // 25-hour daylight saving days; minus 1 ms ends the range at 23:59:59.999.
        day.add(Calendar.DAY_OF_MONTH, 1);
        Cursor cursor = CalendarContract.Instances.query(getContentResolver(),
                new String[]{CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.TITLE,
                        CalendarContract.Instances.EVENT_LOCATION, CalendarContract.Instances.BEGIN,
                        CalendarContract.Instances.END},
                start, day.getTimeInMillis() - 1);
        // The provider query can yield null; that is treated as no events.
        if (cursor == null) {
            return result;
        }
        try {
            while (cursor.moveToNext()) {
                // Column indexes follow the projection order: 0 event id, 1 title, 2 location, 3
                // begin, 4 end.
                result.add(new CalendarEventInfo(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                        cursor.getLong(3), cursor.getLong(4), 0, 0));
            }
        } finally {
            // Closed in finally, so the cursor is released even if reading a row throws.
            cursor.close();
        }
        return result;
    }

    @Override
    protected void updateLayout() {
        // The list fills the whole car screen; nothing to adjust.
    }

    @Override
    protected void onOrientationChanged(boolean isLandscape) {
        // The list fills the whole car screen in both orientations.
    }

    @Override
    protected View getContentView() {
        return listView;
    }

    @Override
    public void onFocusEntered(boolean listHasFocus) {
        // Focus goes to the first row only when the list has focus and shows at least one row.
        if (listHasFocus && listView.getChildCount() > 0) {
            listView.getChildAt(0).requestFocus();
        }
    }

    @Override
    public void onFocusLeft(boolean shouldStayAttachedToWindow) {
        Log.d(TAG, "Focus left, staying attached: " + shouldStayAttachedToWindow);
    }

    /**
     * The BACK key closes the app.
     */
    @Override
    protected boolean onKeyPressed(int keyCode) {
        if (keyCode == 1) {
            // Key 1 ends the activity and is reported as handled; all other keys return false and
            // stay unhandled here.
            finish();
            return true;
        }
        return false;
    }

    private class LoadEventsTask extends AsyncTask<Void, Void, ArrayList<CalendarEventInfo>> {
        @Override
        protected ArrayList<CalendarEventInfo> doInBackground(Void... params) {
            // Runs off the main thread, keeping the provider query away from the UI.
            return loadTodaysEvents();
        }

        @Override
        protected void onPostExecute(ArrayList<CalendarEventInfo> result) {
            events.clear();
            events.addAll(result);
            listView.getAdapter().notifyDataSetChanged();
            // Marks the load as finished, so a later reload has nothing to cancel.
            loadTask = null;
        }
    }

    private class EventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return events.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the
            // inflated contact row.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.contact_list_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // final so the click listener below can capture this row's event.
            final CalendarEventInfo event = events.get(position);
            ((TextView) holder.itemView.findViewById(R.id.row_title)).setText(event.getTitle());
            ((TextView) holder.itemView.findViewById(R.id.row_description))
                    .setText(ContactItem.event(event).getEventDescription(CalendarActivity.this));
            ((ImageView) holder.itemView.findViewById(R.id.avatar)).setImageResource(R.drawable.virtual_calendar_icon);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same call as the contacts app uses; the null start location is logged as the
                    // current position.
                    startNavigation(event.getAddress(), event.getBeginTime(), event.getDuration(), null, null,
                            event.getLatitude(), event.getLongitude());
                }
            });
        }
    }
}
