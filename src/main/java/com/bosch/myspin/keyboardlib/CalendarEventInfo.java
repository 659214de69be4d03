/*
 * Immutable value object for one calendar event; the text getters turn its millisecond times into
 * strings, and getValue joins id and begin into a key that toString also returns.
 */
package com.bosch.myspin.keyboardlib;

/**
 * An appointment of the calendar: title, location and time, with the coordinates of the location
 * where the event has them (0 otherwise).
 */
public class CalendarEventInfo {
    private final long eventId;
    private final String title;
    private final String address;
    private final long begin;
    private final long end;
    private final double latitude;
    private final double longitude;

    public CalendarEventInfo(long eventId, String title, String address, long begin, long end,
            double latitude, double longitude) {
        this.eventId = eventId;
        this.title = title;
        this.address = address;
        this.begin = begin;
        this.end = end;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getTitle() {
        return title;
    }

    /**
     * @return the location text of the event, null if it has none.
     */
    public String getAddress() {
        return address;
    }

    public long getBegin() {
        return begin;
    }

    /**
     * @return the begin of the event in milliseconds since the epoch, as text.
     */
    public String getBeginTime() {
        return String.valueOf(begin);
    }

    /**
     * @return the duration of the event in milliseconds, as text.
     */
    public String getDuration() {
        // A negative span is clamped to 0, so begin 5000 and end 3000 give "0", while end 8000
        // gives "3000".
        return String.valueOf(Math.max(0, end - begin));
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * @return the text that identifies the event among the entries of a contact: its id and begin.
     */
    public String getValue() {
        // For example, event 42 starting at 1000 gives "42@1000", so two events with the same id
        // but different begins stay distinct.
        return eventId + "@" + begin;
    }

    @Override
    public String toString() {
        // Makes the object show its key wherever it is turned into text.
        return getValue();
    }
}
