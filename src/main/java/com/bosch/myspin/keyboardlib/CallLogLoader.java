/*
 * A single pass over a date-descending query merges each row into the entry before it when the
 * type and number match, and the cursor is always closed.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import java.util.ArrayList;

/**
 * Loads the recent calls from the phone's call log, newest first. Repeated calls of the same
 * number and type in a row are combined into one entry.
 */
public final class CallLogLoader {

    private CallLogLoader() {
    }

    public static ArrayList<RecentCall> load(Context context) {
        ArrayList<RecentCall> calls = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls._ID, CallLog.Calls.TYPE, CallLog.Calls.NUMBER, CallLog.Calls.DATE,
                        CallLog.Calls.CACHED_NAME, CallLog.Calls.CACHED_NUMBER_LABEL},
                null, null, CallLog.Calls.DATE + " DESC");
        // A null cursor yields an empty list rather than an error.
        if (cursor == null) {
            return calls;
        }
        try {
            CallLogEntry last = null;
            while (cursor.moveToNext()) {
                // Column indices follow the projection order: 0 id, 1 type, 2 number, 3 date, 4
                // name, 5 label.
                int type = cursor.getInt(1);
                String number = cursor.getString(2);
                // Only the entry just before is compared, so calls A, B, A give three entries; a
                // null number is never merged.
                if (last != null && last.getCallType() == type && number != null
                        && number.equals(last.getPhoneNumber())) {
                    last.setCombined(last.getCombined() + 1);
                    continue;
                }
                last = new CallLogEntry(cursor.getInt(0), type, number, cursor.getString(3), cursor.getString(4),
                        cursor.getString(5), 1);
                calls.add(last);
            }
        } finally {
            cursor.close();
        }
        return calls;
    }
}
