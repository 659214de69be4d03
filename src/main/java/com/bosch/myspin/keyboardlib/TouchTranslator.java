/*
 * Converts batches of head unit touches, given as parallel arrays, into app coordinates by
 * multiplying with a scale, and builds single-pointer events from them. A batch is checked with
 * areValid and timed with getEventTime before translate, so a new down still sees an empty pointer
 * set. Each translated touch can then become a MotionEvent that carries the stored down time. All
 * instance methods share the scale, the down time and the active pointer set under the object's
 * lock.
 */
package com.bosch.myspin.keyboardlib;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.HashSet;
import java.util.Set;

/**
 * Translates the touches of the head unit (frame coordinates, types 0 down, 1 up, 2 move) into
 * the coordinates of the client app, whose views are laid out at a scale of the frame, and into
 * touch or motion events.
 */
public class TouchTranslator {
    private static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.TouchInjection;

    /**
     * Receives translated touches.
     */
    public interface Listener {
        void handleTouches(long time, int[] type, int[] x, int[] y, int[] uniqueId, int touches);
    }

    /**
     * Touches in the form of the touch callback of older client apps.
     */
    public static final class TouchEvent {
        public final int[] type;
        public final int[] x;
        public final int[] y;
        public final int[] uniqueId;

        TouchEvent(int type, int x, int y, int uniqueId) {
            this.type = new int[]{type};
            this.x = new int[]{x};
            this.y = new int[]{y};
            this.uniqueId = new int[]{uniqueId};
        }
    }

    private final float defaultScale;
    private float scale;
    /**
     * Uptime of the current gesture's first down; every MotionEvent built afterwards uses it as
     * its down time.
     */
    private long downTime;
    /** Ids of the pointers that are down. */
    private final Set<Integer> activePointers = new HashSet<>();

    /**
     * @param scale scale of the app views relative to the frame, used until the foreground app
     *              gives its own
     */
    public TouchTranslator(float scale) {
        this.defaultScale = scale;
        this.scale = scale;
    }

    /**
     * Returns true if the arrays hold the given number of touches.
     */
    public static boolean areValid(int[] type, int[] x, int[] y, int[] uniqueId, int touches) {
        // A count of 0 or any null array fails; entries beyond touches are ignored.
        return type != null && x != null && y != null && uniqueId != null && touches > 0
                && type.length >= touches && x.length >= touches && y.length >= touches
                && uniqueId.length >= touches;
    }

    /**
     * Returns the time of the touches; a first down starts a new gesture at this time.
     */
    public synchronized long getEventTime(int[] type, int touches) {
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < touches; i++) {
            // A second finger going down keeps the earlier time. Calling this after translate for
            // the same batch would miss the down, since translate has already added it to the set.
            if (type[i] == MotionEvent.ACTION_DOWN && activePointers.isEmpty()) {
                downTime = now;
            }
        }
        return now;
    }

    /**
     * Translates the coordinates in place. Pointers that were down and are no longer reported
     * are first lifted through the listener, so the app sees every gesture end.
     */
    public synchronized void translate(long time, int[] type, int[] x, int[] y, int[] uniqueId, int touches,
                                       Listener listener) {
        Set<Integer> reported = new HashSet<>();
        for (int i = 0; i < touches; i++) {
            reported.add(uniqueId[i]);
        }
        // A copy is iterated because lost pointers are removed inside the loop. With 3 and 5
        // active and a batch reporting only 5, the listener gets an up for 3 at 0,0 before 5 is
        // scaled.
        for (Integer id : new HashSet<>(activePointers)) {
            if (!reported.contains(id)) {
                MySpinLogger.logDebug(logCategory, "TouchTranslator/translate lift lost pointer " + id);
                activePointers.remove(id);
                listener.handleTouches(time, new int[]{MotionEvent.ACTION_UP}, new int[]{0}, new int[]{0},
                        new int[]{id}, 1);
            }
        }
        for (int i = 0; i < touches; i++) {
            // Rounds to the nearest int, e.g. 101 at scale 0.5 becomes 51; afterwards the caller's
            // arrays hold app coordinates.
            x[i] = Math.round(x[i] * scale);
            y[i] = Math.round(y[i] * scale);
            // Down, move or any other type marks the pointer active.
            if (type[i] == MotionEvent.ACTION_UP) {
                activePointers.remove(uniqueId[i]);
            } else {
                activePointers.add(uniqueId[i]);
            }
        }
    }

    /**
     * Creates the motion event of one translated touch.
     */
    public synchronized MotionEvent createMotionEvent(long time, int type, int x, int y, int uniqueId) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = uniqueId;
        properties.toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.pressure = 1;
        coords.size = 1;
        // Uses a precision of 1 and zero for meta state, buttons, device, edge flags, source and
        // flags; x and y are used as given, so they must already be translated.
        return MotionEvent.obtain(downTime, time, type, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Creates the touch event of one touch for older client apps, in app coordinates, or null
     * for an unknown type.
     */
    public synchronized TouchEvent createTouchEvent(int type, int x, int y, int uniqueId) {
        if (type != MotionEvent.ACTION_DOWN && type != MotionEvent.ACTION_UP && type != MotionEvent.ACTION_MOVE) {
            MySpinLogger.logWarning(logCategory, "TouchTranslator/createTouchEvent unknown type " + type);
            return null;
        }
        // Scales by itself, so it takes frame coordinates; values already changed by translate
        // would be scaled twice. The active pointers are left alone.
        return new TouchEvent(type, Math.round(x * scale), Math.round(y * scale), uniqueId);
    }

    /**
     * Sets the scale of the foreground app.
     */
    public synchronized void setTouchOffsets(float appScale) {
        scale = appScale;
    }

    /**
     * Forgets the pointers and the scale of the app.
     */
    public synchronized void reset() {
        activePointers.clear();
        // Pointers of an unfinished gesture are forgotten, so no up is sent for them later.
        scale = defaultScale;
    }
}
