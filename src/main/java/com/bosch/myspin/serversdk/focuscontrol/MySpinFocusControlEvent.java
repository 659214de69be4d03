/*
 * Immutable value of one knob or key event, carried across process boundaries as a Parcelable
 * whose fields are written and read in the same fixed order.
 */
package com.bosch.myspin.serversdk.focuscontrol;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

/**
 * A rotary knob or key event of the head unit. Actions: 0 down, 1 up, 1010 long press start,
 * 1011 leave touch mode, 2000 long press end. Key codes: Android key codes, plus 1000/1001 knob
 * counter-clockwise/clockwise and 1002/1003 previous/next.
 */
public class MySpinFocusControlEvent implements Parcelable {

    public static final Creator<MySpinFocusControlEvent> CREATOR = new Creator<MySpinFocusControlEvent>() {
        @Override
        public MySpinFocusControlEvent createFromParcel(Parcel in) {
            // Arguments are read left to right, matching writeToParcel: action, keyCode, then the
            // long eventTime; reordering either side mixes up the fields.
            return new MySpinFocusControlEvent(in.readInt(), in.readInt(), in.readLong());
        }

        @Override
        public MySpinFocusControlEvent[] newArray(int size) {
            return new MySpinFocusControlEvent[size];
        }
    };

    private final int action;
    private final int keyCode;
    /**
     * Milliseconds on the SystemClock.uptimeMillis clock when the two-argument constructor is
     * used; otherwise whatever value the caller gives.
     */
    private final long eventTime;

    /**
     * Creates an event at the current uptime.
     */
    public MySpinFocusControlEvent(int action, int keyCode) {
        this(action, keyCode, SystemClock.uptimeMillis());
    }

    /**
     * Keeps a given time unchanged, which lets a parcelled event arrive with its original time
     * instead of the receiver's uptime.
     */
    public MySpinFocusControlEvent(int action, int keyCode, long eventTime) {
        this.action = action;
        this.keyCode = keyCode;
        this.eventTime = eventTime;
    }

    public int getAction() {
        return action;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public long getEventTime() {
        return eventTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(action);
        dest.writeInt(keyCode);
        dest.writeLong(eventTime);
    }

    @Override
    public String toString() {
        return "MySpinFocusControlEvent{action=" + action + ", keyCode=" + keyCode + ", eventTime=" + eventTime + "}";
    }
}
