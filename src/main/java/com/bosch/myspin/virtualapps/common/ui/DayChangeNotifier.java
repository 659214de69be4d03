package com.bosch.myspin.virtualapps.common.ui;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class will notify it's listeners when a day changed, at each midnight in the default timezone. When a new
 * listener is added and it is not the same day as when the last listener was removed, it will notify immediately.
 */
public class DayChangeNotifier {

    private final ArrayList<DayChangeListener> listeners = new ArrayList<DayChangeListener>();
    private static DayChangeNotifier instance;
    private Timer timer;
    private Calendar lastRemovalTime;

    /**
     * A DayChangeListener will get notified when midnight hits on a device. A listener might end up with multiple
     * notifications for the same day, so keep track yourself if the day changed, e.g. using
     * <br>
     * <code>{@link DayChangeNotifier#isSameDay(Calendar, Calendar) isSameDay(calendarToday, anotherCalendarToday))}
     * </code>
     */
    public interface DayChangeListener {

        /**
         * Called when a new day started.
         */
        void onDayChanged();
    }

    /**
     * A private constructor for the instance.
     */
    private DayChangeNotifier() {
    };

    /**
     * Gets the DayChangeNotifier singleton.
     *
     * @return the DayChangeNotifier singleton.
     */
    public static DayChangeNotifier getInstance() {
        // The instance is created lazily on the first call.
        if (instance == null) {
            instance = new DayChangeNotifier();
        }
        return instance;
    }

    /**
     * Checks if two Calendar objects point to the same day.
     */
    public static boolean isSameDay(Calendar date1, Calendar date2) {
        return (date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR))
            && (date1.get(Calendar.MONTH) == date2.get(Calendar.MONTH))
            && (date1.get(Calendar.DAY_OF_MONTH) == date2.get(Calendar.DAY_OF_MONTH));
    }

    private void scheduleMidnight() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        // The target is 100 ms past the next midnight, so the callback lands inside the new day.
        // For example, a call at 23:15 targets 00:00:00.100 of the following day.
        c.set(Calendar.MILLISECOND, 100);
        final TimerTask periodicUpdate = new TimerTask() {
            @Override
            public void run() {
                notifyListeners();
            }
        };
        // Cancelling the old timer leaves only one pending notification, and each Timer ends its
        // own thread.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // This is a one-shot task, and notifyListeners schedules the next one. Listeners are
        // called on the timer's thread.
        timer.schedule(periodicUpdate, c.getTime());
    }

    /**
     * Adds a DayChangeListener
     *
     * @param listener the listener to add.
     */
    public void addListener(DayChangeListener listener) {
        listeners.add(listener);
        // If a day has passed since the last removal, all registered listeners are notified now,
        // not just the new one. Otherwise the midnight timer is restarted.
        if (lastRemovalTime != null && !isSameDay(lastRemovalTime, Calendar.getInstance())){
            notifyListeners();
        } else {
            scheduleMidnight();
        }
    }

    /**
     * Removes a DayChangeListener
     *
     * @param listener the listener to remove.
     * @return <code>true</code> if a listener was removed. <code>false</code> if not.
     */
    public boolean removeListener(DayChangeListener listener) {
        // The time is recorded even when the listener was not registered.
        lastRemovalTime = Calendar.getInstance();

        return listeners.remove(listener);
    }

    /**
     * Notifies all listeners of a day change and schedules the next notification.
     */
    private void notifyListeners() {
        for (DayChangeListener listener : listeners) {
            // Null entries are skipped because addListener does not reject null.
            if (listener != null) {
                listener.onDayChanged();
            }
        }
        scheduleMidnight();
    }
}
